/**
 * Up to 8x8 map tiles turned into one batch of textured quads (see GameMidlet.buildTileChunk).
 */
public class Chunk {
    // x, height, z per corner, four corners per quad, in model units (256 per tile)
    public int[] vertices;
    // u, v per corner
    public int[] uvs;
    // normals per corner, in the same order as vertices
    public int[] offsets;
    // min x, min z, min height, max x, max z, max height, 16.16
    public int[] bounds;

    // source is the data the chunk was built from; chunks built from the map pass null
    public Chunk(Object source) {
    }
}
