/*
 * Wraps M3G immediate-mode rendering in static state, so init must run first to fetch the
 * Graphics3D instance, set up a background and create a perspective camera for the view size. Each
 * frame is drawn between beginFrame and endFrame, which bind and release an lcdui Graphics and set
 * its clip. lookAt builds the camera transform and passes it to Graphics3D, and projectPoint uses
 * that same transform to map a world point to screen pixels.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Transform;

public final class Scene3D {
	private static Graphics3D graphics3D;
	private static Background background;
    public static Camera camera;
	private static Transform cameraTransform;
    private static Transform inverseTransform;
    private static float[] matrix;
    
	private static float aspect;
    
	private static int viewWidth;
	private static int viewHeight;
    private static int targetHeight;
    private static float fieldOfView;
    public static float defaultFov = 45F;
    // the field of view in use when a scene began, restored when it ends
    private static float sceneFov;
    
    private Scene3D(){}
	
	public static final void init(int width, int height){
		graphics3D = Graphics3D.getInstance();
        background = new Background();
        // the color buffer is not cleared, only the depth buffer
        background.setColorClearEnable(false);
        background.setDepthClearEnable(true);
        
		viewWidth = width;
		viewHeight = height;
		targetHeight = height;
		// Width over target height, so 240 by 320 gives 0.75.
		aspect = (float) viewWidth / targetHeight;
		camera = new Camera();
		setFieldOfView(defaultFov);
		cameraTransform = new Transform();
        inverseTransform = new Transform();
        matrix = new float[16];
	}
	
	public static final Graphics3D getGraphics3D() {
		return graphics3D;
	}

	public static final void beginFrame(Object g) {
		((Graphics)g).setClip(0, 0, viewWidth, targetHeight);
		// Depth buffering is on and no hints are given; every bind must be matched by endFrame,
		// since Graphics3D allows one bound target at a time.
		graphics3D.bindTarget(g, true, 0);
		graphics3D.clear(background);
		graphics3D.resetLights();
	}
	
	public static final void endFrame(Object g) {
		graphics3D.releaseTarget();
		((Graphics)g).setClip(0, 0, viewWidth, viewHeight);
	}
	
	public static final void projectPoint(float[] point) {
		// The inverse maps world to camera space, then getProjection overwrites the same Transform
		// with the projection matrix; point needs four components, with point[3] set to 1 for a
		// position.
		inverseTransform.set(cameraTransform);
		inverseTransform.invert();
		inverseTransform.transform(point);
		camera.getProjection(inverseTransform);
		inverseTransform.transform(point);
		// Divides by the fourth component and maps the result to pixels around the centre, with y
		// flipped; a value of 0 lands at viewWidth/2, which is 120 on a 240-pixel width.
		point[0] = 0.5f * viewWidth * point[0] / point[3] + (viewWidth >> 1);
		point[1] = -0.5f * targetHeight * point[1] / point[3] + (targetHeight >> 1);
	}
	
	public static final void setFieldOfView(float newFOV) {
        fieldOfView = newFOV;
        // Geometry nearer than 150 or farther than 15000 is clipped.
        camera.setPerspective(fieldOfView, aspect, 150.0f, 15000.0f);
	}
	
	/** Begins a scene that may change the field of view; endScene restores it. */
	public static final void beginScene() {
		sceneFov = defaultFov;
	}

	public static final void endScene() {
		defaultFov = sceneFov;
		setFieldOfView(sceneFov);
	}

	public static final Transform getCameraTransform() {
		return cameraTransform;
	}
	
	public static final void lookAt(float eyeX, float eyeY, float eyeZ, float targetX, float targetY, float targetZ, float upX, float upY, float upZ){
		// Holds one over the eye-to-target length; an eye equal to the target gives zero length
		// and non-finite results.
		float inverseLength = 1.0f / (float) Math.sqrt((targetX - eyeX) * (targetX - eyeX) + (targetY - eyeY) * (targetY - eyeY) + (targetZ - eyeZ) * (targetZ - eyeZ));
		
		float dirX = (targetX - eyeX) * inverseLength;
		float dirY = (targetY - eyeY) * inverseLength;
		float dirZ = (targetZ - eyeZ) * inverseLength;
		if((dirX < 0.0001f) && (dirX > -0.0001f)) dirX = 0f;
		if((dirY < 0.0001f) && (dirY > -0.0001f)) dirY = 0f;
		if((dirZ < 0.0001f) && (dirZ > -0.0001f)) dirZ = 0f;
		inverseLength = 1.0f / (float) Math.sqrt(dirX*dirX + dirY*dirY + dirZ*dirZ);
		
		float forwardX = dirX * inverseLength;
		float forwardY = dirY * inverseLength;
		float forwardZ = dirZ * inverseLength;
		float sideX, sideY, sideZ;
		// Side vector is forward crossed with up, using 0 in place of upX, so upX has no effect.
		sideX = forwardY*upZ - forwardZ*upY;
		sideY = forwardZ*0f - forwardX*upZ;
		sideZ = forwardX*upY - forwardY*0f;
		inverseLength = 1.0f / (float) Math.sqrt(sideX*sideX + sideY*sideY + sideZ*sideZ);
		sideX *= inverseLength;
		sideY *= inverseLength;
		sideZ *= inverseLength;
		// Recomputes up as side crossed with forward, so it is unit length and perpendicular even
		// when the given up is not.
		float trueUpX = sideY*forwardZ - sideZ*forwardY;
		float trueUpY = sideZ*forwardX - sideX*forwardZ;
		float trueUpZ = sideX*forwardY - sideY*forwardX;
		// Row-major 4x4 whose columns hold side, up, backward and the eye position, the
		// camera-to-world form that setCamera takes.
		matrix[0] = sideX;
		matrix[1] = trueUpX;
		matrix[2] = -forwardX;
		matrix[3] = eyeX;
		matrix[4] = sideY;
		matrix[5] = trueUpY;
		matrix[6] = -forwardY;
		matrix[7] = eyeY;
		matrix[8] = sideZ;
		matrix[9] = trueUpZ;
		matrix[10] = -forwardZ;
		matrix[11] = eyeZ;
		matrix[12] = 0f;
		matrix[13] = 0f;
		matrix[14] = 0f;
		matrix[15] = 1f;
		
        cameraTransform.set(matrix);
		graphics3D.setCamera(camera, cameraTransform);
	}
}
