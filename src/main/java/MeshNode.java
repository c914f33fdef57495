/*
 * Builds small M3G meshes in memory and renders them with Graphics3D. The mesh can come from
 * procedural shapes (quads, a ring, a disc, a box-like shape), from sprite frame data, or from a
 * little-endian binary resource. Every builder fills a VertexBuffer of short positions and a
 * TriangleStripArray of consecutive implicit indices, then calls applyDefaultAppearance, so the
 * culling, depth, texture and colour setters need a build first. Transform calls post-multiply
 * onto one Transform; render either uses it as is or, for billboards, keeps only its translation
 * under the camera's rotation. The binary loader keeps its buffer and read position in static
 * fields that readInt advances.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

/**
 * Holds one mesh at a time: a second build call replaces vertices, indices and appearance
 * wholesale, while transform, billboard settings and the compositingMode object carry over.
 */
public class MeshNode {
   /**
    * Replaced by every build method; positions are uploaded with scale 1.0, so one short unit is
    * one model unit.
    */
   protected VertexBuffer vertices;
   /**
    * Always a TriangleStripArray with implicit indices starting at 0, so the strip lengths must
    * follow the vertex order in vertices exactly.
    */
   protected IndexBuffer indices;

   private Appearance appearance;
   /**
    * One instance for the node's whole life; every Appearance made here gets this same object, so
    * the apply...Appearance methods and createOverlay change it in place.
    */
   private CompositingMode compositingMode;

   /**
    * Last factors passed to scale, or all 1 after resetTransform; render needs them for billboards
    * because the billboard matrix keeps only the translation of transform.
    */
   private float[] scale = new float[3];
   /**
    * Degrees about the mesh's own Y axis, used only when billboard is set; render applies it
    * before the 90-degree X turn, so a mesh lying in the Y = 0 plane spins within its plane.
    */
   public float spinAngle;

   protected short[] positions;
   /**
    * Base texture coordinates kept after buildQuads, buildShape or the resource load;
    * shiftTexCoords edits these and re-uploads them.
    */
   protected short[] texCoords;
   protected VertexArray positionArray;
   protected VertexArray texCoordArray;
   /**
    * Scratch matrices shared by every instance; render fills them afresh on each billboard call
    * instead of allocating.
    */
   private static float[] tmpMatrixA = new float[16];
   private static float[] tmpMatrixB = new float[16];
   /**
    * Built up by resetTransform, translate, rotate, rotateTurns and scale; each call
    * post-multiplies, so later calls act in the frame set up by earlier ones.
    */
   private Transform transform;
   /**
    * Rebuilt from scratch on each billboard render; nothing in it is kept between frames.
    */
   private Transform billboardTransform;
   public boolean billboard;
   /**
    * Resource bytes and cursor shared across instances; loadFromBytes resets dataPos to 0 before
    * reading, and each readInt moves it on by 4.
    */
   private static byte[] data;
   private static int dataPos;

   /**
    * Leaves vertices, indices and appearance null until a build method runs, so render, setColor
    * and the appearance setters need a build first.
    */
   public MeshNode() {
      this.transform = new Transform();
      this.billboardTransform = new Transform();
      this.compositingMode = new CompositingMode();
   }

   /**
    * Builds the mesh straight from the binary resource, so the node can render as soon as it is
    * constructed.
    */
   public MeshNode(int resourceId) {
      this.transform = new Transform();
      this.billboardTransform = new Transform();
      this.compositingMode = new CompositingMode();
      this.loadFromBytes(resourceId);
   }

   // 讀取小端序的 32 位元整數
   private static int readInt() {
      // Masking each byte with 0xFF stops sign extension: bytes 0x01, 0x02, 0x00, 0x00 give 0x0201
      // = 513, and four 0xFF bytes give -1.
      int value = data[dataPos] & 0xFF | (data[dataPos + 1] & 0xFF) << 8 | (data[dataPos + 2] & 0xFF) << 16
            | (data[dataPos + 3] & 0xFF) << 24;
      dataPos += 4;
      return value;
   }

   // Builds quads from the shape data
   public final void buildFromData(Sprite sprite) {
      int[][] quadData;
      short[] shapeData;
      // A sprite with no frame leaves the mesh as it was, including any earlier vertices.
      if ((shapeData = sprite.frame) == null) {
         return;
      }

      // Skips a header of shapeData[frameOffset] five-short entries plus the header count itself.
      int idx = sprite.frameOffset + shapeData[sprite.frameOffset] * 5;
      ++idx;
      int itemCount;
      // The short right after the header is the item count; one row of four ints is made per item.
      quadData = new int[itemCount = shapeData[idx]][4];

      int i = 0;
      // Each item spans 7 shorts and only its last four are read: counting from the count at idx,
      // the first item's fields sit at idx+4 to idx+7 and the second's at idx+11 to idx+14.
      while (--itemCount >= 0) {
         idx += 3;
         idx++;
         // Multiplying by 1280 and shifting right by 8 scales by exactly 5; for example 10 * 1280
         // = 12800, and 12800 >> 8 = 50.
         int row = shapeData[idx] * 1280 >> 8;
         idx++;
         int col = shapeData[idx] * 1280 >> 8;
         idx++;
         int w = shapeData[idx] * 1280 >> 8;
         idx++;
         int h = shapeData[idx] * 1280 >> 8;
         // w extends the first coordinate and h the second when buildQuads makes the rectangle.
         quadData[i][0] = row;
         quadData[i][1] = col;
         quadData[i][2] = w;
         quadData[i][3] = h;
         i++;
      }

      this.buildQuads(quadData);
   }

   public final VertexBuffer getVertexBuffer() {
      return this.vertices;
   }

   /**
    * Each row of quadData gives a start corner and two extents; one four-vertex strip is built per
    * row, flat in the Y = 0 plane.
    */
   public final void buildQuads(int[][] quadData) {
      // 12 position shorts and 8 texture shorts per quad; 2 quads need 24 and 16.
      this.positions = new short[3 * quadData.length << 2];
      this.texCoords = new short[2 * quadData.length << 2];

      for (int i = 0; i < quadData.length; ++i) {
         short row = (short) quadData[i][0];
         short col = (short) quadData[i][1];
         // The short casts wrap values past 32767 rather than clamping them.
         short endRow = (short) (row + (short) quadData[i][2]);
         short endCol = (short) (col + (short) quadData[i][3]);
         // 設置每個象限的頂點座標
         this.positions[i * 12] = row;
         this.positions[i * 12 + 1] = 0;
         this.positions[i * 12 + 2] = col;
         this.positions[i * 12 + 3] = endRow;
         this.positions[i * 12 + 4] = 0;
         this.positions[i * 12 + 5] = col;
         this.positions[i * 12 + 6] = row;
         this.positions[i * 12 + 7] = 0;
         this.positions[i * 12 + 8] = endCol;
         this.positions[i * 12 + 9] = endRow;
         this.positions[i * 12 + 10] = 0;
         this.positions[i * 12 + 11] = endCol;
         // 設置每個象限的紋理座標
         this.texCoords[i << 3] = 0;
         this.texCoords[(i << 3) + 1] = 0;
         this.texCoords[(i << 3) + 2] = 256;
         this.texCoords[(i << 3) + 3] = 0;
         this.texCoords[(i << 3) + 4] = 0;
         this.texCoords[(i << 3) + 5] = 256;
         this.texCoords[(i << 3) + 6] = 256;
         this.texCoords[(i << 3) + 7] = 256;
      }

      // A component size of 2 means short components, matching the short arrays.
      VertexArray posArray = new VertexArray(this.positions.length / 3, 3, 2);
      posArray.set(0, this.positions.length / 3, this.positions);
      VertexArray uvArray = new VertexArray(this.texCoords.length / 2, 2, 2);
      uvArray.set(0, this.texCoords.length / 2, this.texCoords);
      this.vertices = new VertexBuffer();
      this.vertices.setPositions(posArray, 1.0F, null);
      // -1 is 0xFFFFFFFF, opaque white as an ARGB default colour.
      this.vertices.setDefaultColor(-1);
      // 0.00390625 is 1/256.
      this.vertices.setTexCoords(0, uvArray, 0.00390625F, null);
      // positions.length / 3 / 4 equals the quad count, giving one 4-vertex strip per quad.
      this.indices = new TriangleStripArray(0, buildSubmeshIndices(this.positions, 4));
      this.applyDefaultAppearance();
   }

   /**
    * Builds a flat ring of 16 four-vertex strips in the Y = 0 plane, with inner radius 160 and
    * outer radius 200, and sets no texture coordinates.
    */
   public final void buildRing(int outerRadius) {
      this.positions = new short[192];

      for (int i1 = 0; i1 < 16; ++i1) {
         // Each step adds 512 / 16 = 32 to the angle passed to sine/cosine. The result is shifted
         // right by 12, so it is treated as having a 12-bit fraction.
         this.positions[i1 * 12] = (short) (BattleField.cosine((i1 << 9) / 16) * 160 >> 12);
         this.positions[i1 * 12 + 1] = 0;
         this.positions[i1 * 12 + 2] = (short) (-BattleField.sine((i1 << 9) / 16) * 160 >> 12);
         this.positions[i1 * 12 + 3] = (short) (BattleField.cosine((i1 << 9) / 16) * 200 >> 12);
         this.positions[i1 * 12 + 4] = 0;
         this.positions[i1 * 12 + 5] = (short) (-BattleField.sine((i1 << 9) / 16) * 200 >> 12);
         // Vertices 3 and 4 use step i1 + 1, so neighbouring strips share an edge; at i1 = 15 the
         // angle is (16 << 9) / 16 = 512.
         this.positions[i1 * 12 + 6] = (short) (BattleField.cosine((i1 + 1 << 9) / 16) * 160 >> 12);
         this.positions[i1 * 12 + 7] = 0;
         this.positions[i1 * 12 + 8] = (short) (-BattleField.sine((i1 + 1 << 9) / 16) * 160 >> 12);
         this.positions[i1 * 12 + 9] = (short) (BattleField.cosine((i1 + 1 << 9) / 16) * 200 >> 12);
         this.positions[i1 * 12 + 10] = 0;
         this.positions[i1 * 12 + 11] = (short) (-BattleField.sine((i1 + 1 << 9) / 16) * 200 >> 12);
      }

      VertexArray posArray = new VertexArray(this.positions.length / 3, 3, 2);
      posArray.set(0, this.positions.length / 3, this.positions);
      this.vertices = new VertexBuffer();
      this.vertices.setPositions(posArray, 1.0F, null);
      this.vertices.setDefaultColor(-1);
      // 192 shorts / 3 / 4 gives 16 strips.
      this.indices = new TriangleStripArray(0, buildSubmeshIndices(this.positions, 4));
      this.applyDefaultAppearance();
   }

   /**
    * Builds a fan of 10 single triangles around the origin with rim radius 54; the angle for step
    * i1 is (i1 << 9) / 10, and truncation makes the steps 51 or 52 apart, e.g. 204 then 256.
    */
   public final void buildDisc(int radius) {
      byte slices = 10;
      // 10 triangles of 3 vertices at 3 shorts each make 90 shorts; at 2 texture shorts per
      // vertex, uvs needs 60.
      short[] points = new short[3 * slices * 3];
      short[] uvs = new short[slices * 6];

      for (int i1 = 0; i1 < slices; ++i1) {
         points[i1 * 9] = 0;
         points[i1 * 9 + 1] = 0;
         points[i1 * 9 + 2] = 0;
         // Rim vertices lie in the X-Y plane, with Y as the negated sine and Z as 0, unlike the
         // ring, which lies in X-Z.
         points[i1 * 9 + 3] = (short) (BattleField.cosine((i1 << 9) / slices) * 54 >> 12);
         points[i1 * 9 + 5] = 0;
         points[i1 * 9 + 4] = (short) (-BattleField.sine((i1 << 9) / slices) * 54 >> 12);
         points[i1 * 9 + 6] = (short) (BattleField.cosine((i1 + 1 << 9) / slices) * 54 >> 12);
         points[i1 * 9 + 8] = 0;
         points[i1 * 9 + 7] = (short) (-BattleField.sine((i1 + 1 << 9) / slices) * 54 >> 12);
         // With scale 1.0 the centre maps to texture corner (0,0) and both rim vertices to (1,1).
         uvs[i1 * 6] = 0;
         uvs[i1 * 6 + 1] = 0;
         uvs[i1 * 6 + 2] = 1;
         uvs[i1 * 6 + 3] = 1;
         uvs[i1 * 6 + 4] = 1;
         uvs[i1 * 6 + 5] = 1;
      }

      VertexArray posArray = new VertexArray(points.length / 3, 3, 2);
      posArray.set(0, points.length / 3, points);
      VertexArray uvArray = new VertexArray(uvs.length / 2, 2, 2);
      uvArray.set(0, uvs.length / 2, uvs);
      this.vertices = new VertexBuffer();
      this.vertices.setPositions(posArray, 1.0F, null);
      this.vertices.setTexCoords(0, uvArray, 1.0F, null);
      this.vertices.setDefaultColor(-1);
      // 3 vertices per strip gives 10 one-triangle strips.
      this.indices = new TriangleStripArray(0, buildSubmeshIndices(points, 3));
      // Order matters: this call creates appearance with depth enabled, then
      // applyNoDepthAppearance turns depth off on the shared compositingMode, and setCullingMode
      // replaces the front culling; calling this one last would undo the other two.
      this.applyDefaultAppearance();
      this.applyNoDepthAppearance();
      this.setCullingMode();
   }

   /**
    * size picks one of three sizes from the tables, so it must be 0 to 2. Bits of parts add parts:
    * 4 extends the first strip by two vertices, 1 and 2 add 4-vertex side strips, and 8 adds a
    * final 6-vertex strip.
    */
   public final void buildShape(int size, int parts) {
      // Indexed by size: size 0 gives half-extents X 50, Y 50, Z 75, and size 2 gives X 100, Y
      // 100, Z 150.
      int[] halfX = new int[] { 50, 100, 100 };
      int[] halfZ = new int[] { 75, 75, 150 };
      int[] halfY = new int[] { 50, 75, 100 };
      int stripCount = 1;
      int posIdx = 0;
      int texIdx = 0;
      // 12 shorts are 4 base vertices. The extras are 2, 4, 4 and 6 vertices, for example parts = 15
      // gives 60 shorts and 20 vertices.
      this.positions = new short[12 + ((parts & 4) != 0 ? 6 : 0) + ((parts & 1) != 0 ? 12 : 0) + ((parts & 2) != 0 ? 12 : 0)
            + ((parts & 8) != 0 ? 18 : 0)];
      // Two texture shorts for every three position shorts, e.g. 60 position shorts give 40.
      this.texCoords = new short[(this.positions.length << 1) / 3];

      for (Short index = Short.valueOf((short) 0); index.shortValue() < this.texCoords.length; index = Short
            .valueOf((short) (index.shortValue() + 1))) {
         this.texCoords[index.shortValue()] = 0;
      }

      // The base strip is the top face at +halfY, running from the -Z edge to the +Z edge.
      this.positions[posIdx++] = (short) -halfX[size];
      this.positions[posIdx++] = (short) halfY[size];
      this.positions[posIdx++] = (short) -halfZ[size];
      this.positions[posIdx++] = (short) halfX[size];
      this.positions[posIdx++] = (short) halfY[size];
      this.positions[posIdx++] = (short) -halfZ[size];
      this.positions[posIdx++] = (short) -halfX[size];
      this.positions[posIdx++] = (short) halfY[size];
      this.positions[posIdx++] = (short) halfZ[size];
      this.positions[posIdx++] = (short) halfX[size];
      this.positions[posIdx++] = (short) halfY[size];
      this.positions[posIdx++] = (short) halfZ[size];
      // These small values are scaled by 1/256 at upload, so they select a small region near the
      // texture's corner; 30 becomes about 0.117.
      this.texCoords[texIdx++] = 2;
      this.texCoords[texIdx++] = 2;
      this.texCoords[texIdx++] = 30;
      this.texCoords[texIdx++] = 2;
      this.texCoords[texIdx++] = 2;
      this.texCoords[texIdx++] = 38;
      this.texCoords[texIdx++] = 30;
      this.texCoords[texIdx++] = 38;
      if ((parts & 4) != 0) {
         // Two vertices at -halfY on the +Z edge continue the first strip down the +Z face, making
         // it 6 vertices long.
         this.positions[posIdx++] = (short) -halfX[size];
         this.positions[posIdx++] = (short) -halfY[size];
         this.positions[posIdx++] = (short) halfZ[size];
         this.positions[posIdx++] = (short) halfX[size];
         this.positions[posIdx++] = (short) -halfY[size];
         this.positions[posIdx++] = (short) halfZ[size];
         this.texCoords[texIdx++] = 2;
         this.texCoords[texIdx++] = 54;
         this.texCoords[texIdx++] = 30;
         this.texCoords[texIdx++] = 54;
      }

      if ((parts & 1) != 0) {
         ++stripCount;
         // Separate strip for the -X face: top edge first, then bottom edge.
         this.positions[posIdx++] = (short) -halfX[size];
         this.positions[posIdx++] = (short) halfY[size];
         this.positions[posIdx++] = (short) -halfZ[size];
         this.positions[posIdx++] = (short) -halfX[size];
         this.positions[posIdx++] = (short) halfY[size];
         this.positions[posIdx++] = (short) halfZ[size];
         this.positions[posIdx++] = (short) -halfX[size];
         this.positions[posIdx++] = (short) -halfY[size];
         this.positions[posIdx++] = (short) -halfZ[size];
         this.positions[posIdx++] = (short) -halfX[size];
         this.positions[posIdx++] = (short) -halfY[size];
         this.positions[posIdx++] = (short) halfZ[size];
         this.texCoords[texIdx++] = 6;
         this.texCoords[texIdx++] = 59;
         this.texCoords[texIdx++] = 26;
         this.texCoords[texIdx++] = 59;
         this.texCoords[texIdx++] = 6;
         this.texCoords[texIdx++] = 61;
         this.texCoords[texIdx++] = 26;
         this.texCoords[texIdx++] = 61;
      }

      if ((parts & 2) != 0) {
         ++stripCount;
         // Mirror of the -X strip, on the +X face.
         this.positions[posIdx++] = (short) halfX[size];
         this.positions[posIdx++] = (short) halfY[size];
         this.positions[posIdx++] = (short) halfZ[size];
         this.positions[posIdx++] = (short) halfX[size];
         this.positions[posIdx++] = (short) halfY[size];
         this.positions[posIdx++] = (short) -halfZ[size];
         this.positions[posIdx++] = (short) halfX[size];
         this.positions[posIdx++] = (short) -halfY[size];
         this.positions[posIdx++] = (short) halfZ[size];
         this.positions[posIdx++] = (short) halfX[size];
         this.positions[posIdx++] = (short) -halfY[size];
         this.positions[posIdx++] = (short) -halfZ[size];
         this.texCoords[texIdx++] = 6;
         this.texCoords[texIdx++] = 59;
         this.texCoords[texIdx++] = 26;
         this.texCoords[texIdx++] = 59;
         this.texCoords[texIdx++] = 6;
         this.texCoords[texIdx++] = 61;
         this.texCoords[texIdx++] = 26;
         this.texCoords[texIdx++] = 61;
      }

      if ((parts & 8) != 0) {
         ++stripCount;
         // Starts at the bottom +Z edge, crosses the bottom face to the -Z edge, then rises up the
         // -Z face to its top edge.
         this.positions[posIdx++] = (short) -halfX[size];
         this.positions[posIdx++] = (short) -halfY[size];
         this.positions[posIdx++] = (short) halfZ[size];
         this.positions[posIdx++] = (short) halfX[size];
         this.positions[posIdx++] = (short) -halfY[size];
         this.positions[posIdx++] = (short) halfZ[size];
         this.positions[posIdx++] = (short) -halfX[size];
         this.positions[posIdx++] = (short) -halfY[size];
         this.positions[posIdx++] = (short) -halfZ[size];
         this.positions[posIdx++] = (short) halfX[size];
         this.positions[posIdx++] = (short) -halfY[size];
         this.positions[posIdx++] = (short) -halfZ[size];
         this.positions[posIdx++] = (short) -halfX[size];
         this.positions[posIdx++] = (short) halfY[size];
         this.positions[posIdx++] = (short) -halfZ[size];
         this.positions[posIdx++] = (short) halfX[size];
         this.positions[posIdx++] = (short) halfY[size];
         // The array sizes above must match these writes exactly, or an index runs out of bounds.
         this.positions[posIdx] = (short) -halfZ[size];
         this.texCoords[texIdx++] = 26;
         this.texCoords[texIdx++] = 61;
         this.texCoords[texIdx++] = 6;
         this.texCoords[texIdx++] = 61;
         this.texCoords[texIdx++] = 26;
         this.texCoords[texIdx++] = 59;
         this.texCoords[texIdx++] = 6;
         this.texCoords[texIdx++] = 59;
         this.texCoords[texIdx++] = 30;
         this.texCoords[texIdx++] = 42;
         this.texCoords[texIdx++] = 2;
         this.texCoords[texIdx] = 42;
      }

      int[] subMeshStrips = new int[stripCount];

      for (int strip = 0; strip < stripCount; strip++) {
         // The first strip is 6 long when bit 4 is set and the last when bit 8 is set; the rest
         // are 4. For parts = 15 the lengths are 6, 4, 4, 6, which sum to the 20 vertices; for
         // parts = 4 the single strip is 6.
         if (strip == 0 && (parts & 4) != 0 || strip == stripCount - 1 && (parts & 8) != 0) {
            subMeshStrips[strip] = 6;
         } else {
            subMeshStrips[strip] = 4;
         }
      }

      VertexArray posArray = new VertexArray(this.positions.length / 3, 3, 2);
      posArray.set(0, this.positions.length / 3, this.positions);
      this.texCoordArray = new VertexArray(this.texCoords.length / 2, 2, 2);
      this.texCoordArray.set(0, this.texCoords.length / 2, this.texCoords);
      this.vertices = new VertexBuffer();
      this.vertices.setPositions(posArray, 1.0F, null);
      this.vertices.setTexCoords(0, this.texCoordArray, 1.0F / 256.0F, null);
      this.indices = new TriangleStripArray(0, subMeshStrips);
      this.applyDefaultAppearance();
   }

   private void loadFromBytes(int resourceId) {
      data = Device.load(resourceId);
      dataPos = 0;
      // Layout: position count, face count, position triples, face index triples, texture count
      // with pairs, then texture-index count with triples; every value is a 32-bit little-endian
      // int.
      int positionCount = readInt();
      int faceCount = readInt();
      short[] positions = new short[positionCount * 3];
      short[] faceVerts = new short[faceCount * 3];

      for (int i = 0; i < positionCount; i++) {
         // The axes are reordered: file values (10, 20, 30) are stored as X 10, Y 30, Z -20.
         positions[i * 3] = (short) readInt();
         positions[i * 3 + 2] = (short) (-readInt());
         positions[i * 3 + 1] = (short) readInt();
      }

      for (int i = 0; i < faceCount; i++) {
         faceVerts[i * 3] = (short) readInt();
         faceVerts[i * 3 + 1] = (short) readInt();
         faceVerts[i * 3 + 2] = (short) readInt();
      }

      int texCount;
      short[] texCoords = new short[(texCount = readInt()) << 1];

      for (int t = 0; t < texCount; t++) {
         texCoords[t << 1] = (short) readInt();
         // V is flipped as 256 - v, so after the 1/256 scale a file V of 0 becomes 1.0 and 256
         // becomes 0.
         texCoords[(t << 1) + 1] = (short) (256 - readInt());
      }

      int texIndexCount;
      int[] texIndices = new int[(texIndexCount = readInt()) * 3];

      for (int t = 0; t < texIndexCount; t++) {
         texIndices[t * 3] = readInt();
         texIndices[t * 3 + 1] = readInt();
         texIndices[t * 3 + 2] = readInt();
      }

      int texA;
      // Faces are unrolled into separate vertices, three per face, so shared corners are
      // duplicated and strips need no index list.
      this.positions = new short[faceCount * 3 * 3];
      this.texCoords = new short[(faceCount * 3) << 1];

      // positions.length / 9 equals faceCount.
      for (int face = 0; face < this.positions.length / 9; face++) {
         texA = -1;
         int texC = -1;
         int texB = -1;
         // Corners are copied in A, C, B order, reversing each face's winding relative to the
         // file.
         short vertA = faceVerts[face * 3];
         short vertC = faceVerts[face * 3 + 2];
         short vertB = faceVerts[face * 3 + 1];
         // Texture indices stay -1 when the file has no texture-index triples.
         if (texIndexCount > 0) {
            texA = texIndices[face * 3];
            texC = texIndices[face * 3 + 2];
            texB = texIndices[face * 3 + 1];
         }

         this.positions[face * 9] = positions[vertA * 3];
         this.positions[face * 9 + 1] = positions[vertA * 3 + 1];
         this.positions[face * 9 + 2] = positions[vertA * 3 + 2];
         this.positions[face * 9 + 3] = positions[vertC * 3];
         this.positions[face * 9 + 4] = positions[vertC * 3 + 1];
         this.positions[face * 9 + 5] = positions[vertC * 3 + 2];
         this.positions[face * 9 + 6] = positions[vertB * 3];
         this.positions[face * 9 + 7] = positions[vertB * 3 + 1];
         this.positions[face * 9 + 8] = positions[vertB * 3 + 2];
         // Texture coordinates are copied only when the file has texture pairs; otherwise
         // texCoords stays all zero and no coordinates are attached to the buffer.
         if (texCount > 0) {
            this.texCoords[face * 6] = texCoords[texA << 1];
            this.texCoords[face * 6 + 1] = texCoords[(texA << 1) + 1];
            this.texCoords[face * 6 + 2] = texCoords[texC << 1];
            this.texCoords[face * 6 + 3] = texCoords[(texC << 1) + 1];
            this.texCoords[face * 6 + 4] = texCoords[texB << 1];
            this.texCoords[face * 6 + 5] = texCoords[(texB << 1) + 1];
         }
      }

      VertexArray posArray = new VertexArray(this.positions.length / 3, 3, 2);
      posArray.set(0, this.positions.length / 3, this.positions);
      this.texCoordArray = new VertexArray(this.texCoords.length / 2, 2, 2);
      this.texCoordArray.set(0, this.texCoords.length / 2, this.texCoords);
      this.vertices = new VertexBuffer();
      this.vertices.setPositions(posArray, 1.0F, null);
      this.vertices.setDefaultColor(-1);
      if (texCount > 0) {
         this.vertices.setTexCoords(0, this.texCoordArray, 0.00390625F, null);
      }

      // 3 vertices per strip makes one strip per face.
      this.indices = new TriangleStripArray(0, buildSubmeshIndices(this.positions, 3));
      this.applyDefaultAppearance();
   }

   /**
    * Needs a built buffer; the ARGB colour applies to every vertex because no builder here sets
    * per-vertex colours.
    */
   public final void setColor(int color) {
      this.vertices.setDefaultColor(color);
   }

   /**
    * Makes a new Appearance on each call, dropping any texture set earlier, but reuses the same
    * compositingMode; front faces are culled.
    */
   protected final void applyDefaultAppearance() {
      this.compositingMode.setBlending(CompositingMode.REPLACE);
      this.compositingMode.setDepthTestEnable(true);
      this.compositingMode.setDepthWriteEnable(true);
      this.compositingMode.setAlphaWriteEnable(false);
      PolygonMode polygonMode = new PolygonMode();
      polygonMode.setCulling(PolygonMode.CULL_FRONT);
      this.appearance = new Appearance();
      this.appearance.setPolygonMode(polygonMode);
      this.appearance.setCompositingMode(this.compositingMode);
   }

   /**
    * 162 is the PolygonMode value CULL_NONE, so both sides draw; only the PolygonMode is replaced,
    * so texture and compositing stay.
    */
   public final void setCullingMode() {
      PolygonMode polygonMode = new PolygonMode();
      polygonMode.setCulling(162);
      this.appearance.setPolygonMode(polygonMode);
   }

   /**
    * Same depth settings as applyDefaultAppearance, but keeps the current Appearance and its
    * texture; appearance must already exist.
    */
   public final void applyDepthAppearance() {
      this.compositingMode.setBlending(CompositingMode.REPLACE);
      this.compositingMode.setDepthTestEnable(true);
      this.compositingMode.setDepthWriteEnable(true);
      this.compositingMode.setAlphaWriteEnable(false);
      this.appearance.setCompositingMode(this.compositingMode);
   }

   /**
    * With depth test and write off, this mesh draws over what is already drawn and leaves the
    * depth buffer untouched.
    */
   public final void applyNoDepthAppearance() {
      this.compositingMode.setBlending(CompositingMode.REPLACE);
      this.compositingMode.setDepthTestEnable(false);
      this.compositingMode.setDepthWriteEnable(false);
      this.compositingMode.setAlphaWriteEnable(false);
      this.appearance.setCompositingMode(this.compositingMode);
   }

   /**
    * Static, so one texture can be shared by many meshes through setTexture. Image2D.RGB keeps no
    * alpha. 224 is Texture2D.FUNC_ADD, used when diffuseTexture is true; 228 is FUNC_REPLACE.
    */
   public static final Texture2D createTexture(int imageId, boolean diffuseTexture) {
      Image image = Resources.loadImage(imageId, 0, 0x10000);
      Texture2D texture = new Texture2D(new Image2D(Image2D.RGB, image));
      texture.setBlending(diffuseTexture ? 224 : 228);
      return texture;
   }

   /**
    * Must follow the last build, applyDefaultAppearance or createOverlay, since each of those
    * makes a new Appearance without this texture.
    */
   public final void setTexture(Texture2D texture) {
      this.appearance.setTexture(0, texture);
   }

   /**
    * Format 100 is Image2D.RGBA, so the image keeps its alpha; 228 is FUNC_REPLACE and compositing
    * mode 64 is ALPHA, blending by that alpha. Depth is off, so the overlay draws on top, and the
    * new Appearance replaces any earlier texture.
    */
   public final void createOverlay(int imageId) {
      Image texImage = Resources.loadImage(imageId, 0, 0x10000);
      Image2D image2d = new Image2D(100, texImage);
      Texture2D texture = new Texture2D(image2d);
      texture.setBlending(228);
      this.compositingMode.setBlending(64);
      this.compositingMode.setDepthTestEnable(false);
      this.compositingMode.setDepthWriteEnable(false);
      this.compositingMode.setAlphaWriteEnable(true);
      PolygonMode polygonMode = new PolygonMode();
      polygonMode.setCulling(PolygonMode.CULL_FRONT);
      this.appearance = new Appearance();
      this.appearance.setTexture(0, texture);
      this.appearance.setPolygonMode(polygonMode);
      this.appearance.setCompositingMode(this.compositingMode);
   }

   /**
    * Later apply...Appearance calls still write this node's compositingMode into the given
    * appearance, and setCullingMode replaces its PolygonMode.
    */
   public final void setAppearance(Appearance appearance) {
      this.appearance = appearance;
   }

   /**
    * Integer division drops leftover vertices; 24 position shorts with vertexGroup 4 give {4, 4}.
    */
   private static final int[] buildSubmeshIndices(short[] shorts, int vertexGroup) {
      int[] submeshIndices = new int[shorts.length / 3 / vertexGroup];

      for (int i = 0; i < submeshIndices.length; ++i) {
         submeshIndices[i] = vertexGroup;
      }

      return submeshIndices;
   }

   public final void resetTransform() {
      this.scale[0] = this.scale[1] = this.scale[2] = 1.0F;
      this.transform.setIdentity();
   }

   public final void translate(float dX, float dY, float dZ) {
      // Each component strictly between -0.0001 and 0.0001 becomes 0; 0.00005 is dropped, but
      // 0.0001 is kept.
      if (dX < 0.0001F && dX > -0.0001F) {
         dX = 0.0F;
      }

      if (dY < 0.0001F && dY > -0.0001F) {
         dY = 0.0F;
      }

      if (dZ < 0.0001F && dZ > -0.0001F) {
         dZ = 0.0F;
      }

      this.transform.postTranslate(dX, dY, dZ);
   }

   /**
    * The quaternion is post-multiplied, so it rotates in the frame set up by earlier calls.
    */
   public final void rotate(float qx, float qy, float qz, float qw) {
      this.transform.postRotateQuat(qx, qy, qz, qw);
   }

   /**
    * Adds offset to every V only for the upload to texCoordArray, then takes it off again. The
    * stored array always keeps the base values, so repeated calls do not add up. This needs
    * texCoordArray, which only buildShape and the resource constructor set.
    */
   public final void shiftTexCoords(int offset) {
      int base;
      for (int v = 0; v < this.texCoords.length / 2; v++) {
         base = v << 1;
         // With offset 16, a stored V of 59 is uploaded as 75, and the second loop restores it to
         // 59.
         this.texCoords[base + 1] = (short) (this.texCoords[base + 1] + offset);
      }

      this.texCoordArray.set(0, this.texCoords.length / 2, this.texCoords);

      for (int v = 0; v < this.texCoords.length / 2; v++) {
         base = v << 1;
         this.texCoords[base + 1] = (short) (this.texCoords[base + 1] - offset);
      }
   }

   public final void render() {
      if (this.billboard) {
         // Transform.get fills a row-major 4x4, so entries 3, 7 and 11 hold the translation;
         // copying the node's into the camera matrix keeps the camera's rotation and places the
         // mesh at the node's position.
         Scene3D.getCameraTransform().get(tmpMatrixA);
         this.transform.get(tmpMatrixB);
         tmpMatrixA[3] = tmpMatrixB[3];
         tmpMatrixA[7] = tmpMatrixB[7];
         tmpMatrixA[11] = tmpMatrixB[11];
         // The rotation and scale of transform are lost here, which is why scale[] is applied
         // again next.
         this.billboardTransform.set(tmpMatrixA);
         this.billboardTransform.postScale(this.scale[0], this.scale[1], this.scale[2]);
         // The 90-degree X turn maps the mesh's Y axis onto Z, so geometry built flat in the Y = 0
         // plane, such as quads or the ring, turns toward the camera's Z axis.
         this.billboardTransform.postRotate(90.0F, 1.0F, 0.0F, 0.0F);
         this.billboardTransform.postRotate(this.spinAngle, 0.0F, 1.0F, 0.0F);
         Scene3D.getGraphics3D().render(this.vertices, this.indices, this.appearance, this.billboardTransform);
      } else {
         Scene3D.getGraphics3D().render(this.vertices, this.indices, this.appearance, this.transform);
      }
   }

   /**
    * fAngle is in turns: 0.25 gives 90 degrees.
    */
   public final void rotateTurns(float fAngle, float fX, float fY, float fZ) {
      this.transform.postRotate(fAngle * 360.0F, fX, fY, fZ);
   }

   /**
    * postScale compounds on transform, but scale[] keeps only the latest factors: calling scale(2,
    * 2, 2) twice scales the normal path by 4 and billboards by 2.
    */
   public final void scale(float scaleX, float scaleY, float scaleZ) {
      this.transform.postScale(scaleX, scaleY, scaleZ);
      this.scale[0] = scaleX;
      this.scale[1] = scaleY;
      this.scale[2] = scaleZ;
   }
}
