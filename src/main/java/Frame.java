/**
 * Holds a frame table of short rows and a current row index, and copies the selected row into the
 * sprite coordinates, frameExtra and an 18-byte state array. setFrameTable picks the row layout
 * and loads the starting row; advance moves the index and reloads.
 */
final class Frame {
    short[][] frameTable;
    /**
     * Slot 0 is the layout flag (0 extended, 1 compact), slot 1 the current row index, slots 2 to
     * 17 receive row values.
     */
    byte[] state;
    short spriteX;
    short spriteY;
    short spriteZ;
    short frameExtra;
    
    Frame() {
        this.state = new byte[18];
    }
    
    /**
     * Example: index 3 with delta 2 loads row 5; the byte sum must stay a valid row.
     */
    public final void advance(int delta) {
        this.state[1] += delta;
        if (this.state[0] == 0) {
            this.loadFrameExtended();
            return;
        }
        this.loadFrame();
    }
    
    /**
     * setFrameTable must run before advance, since it sets the table that advance reads.
     */
    public final void setFrameTable(final short[][] frameTable, final int n) {
        this.frameTable = null;
        this.state[1] = (byte)n;
        // rows of 20 values use the extended layout
        if (frameTable[0].length == 20) {
            this.state[0] = 0;
        }
        else {
            this.state[0] = 1;
        }
        this.frameTable = frameTable;
        if (this.state[0] == 0) {
            this.loadFrameExtended();
            return;
        }
        this.loadFrame();
    }
    
    /**
     * Slots 9, 10, 12 to 15 and frameExtra keep their earlier values; each short is cut to its low
     * byte.
     */
    private void loadFrame() {
        final short[] array = this.frameTable[this.state[1]];
        this.spriteX = array[0];
        this.spriteY = array[1];
        this.spriteZ = array[2];
        this.state[2] = (byte)array[3];
        this.state[3] = (byte)array[4];
        this.state[4] = (byte)array[5];
        this.state[5] = (byte)array[6];
        this.state[6] = (byte)array[7];
        this.state[7] = (byte)array[8];
        this.state[8] = (byte)array[9];
        this.state[11] = (byte)array[10];
        this.state[16] = (byte)array[11];
        this.state[17] = (byte)array[12];
    }
    
    private void loadFrameExtended() {
        final short[] array = this.frameTable[this.state[1]];
        this.spriteX = array[0];
        this.spriteY = array[1];
        this.spriteZ = array[2];
        this.state[2] = (byte)array[3];
        this.state[3] = (byte)array[4];
        this.state[4] = (byte)array[5];
        this.state[5] = (byte)array[6];
        this.state[6] = (byte)array[7];
        this.state[7] = (byte)array[8];
        this.state[8] = (byte)array[9];
        this.state[9] = (byte)array[10];
        this.frameExtra = array[11];
        this.state[10] = (byte)array[12];
        this.state[11] = (byte)array[13];
        this.state[12] = (byte)array[14];
        this.state[13] = (byte)array[15];
        this.state[14] = (byte)array[16];
        this.state[15] = (byte)array[17];
        this.state[16] = (byte)array[18];
        this.state[17] = (byte)array[19];
    }
}
