/*
 * Holds the game's sprite, object, table and text assets, and draws and measures sprite frames.
 * loadData must run first: it reads the index in /d.x, sizes every slot array and builds the CRC
 * table. Callers flag slots through markVisible, setPalette, linkPalette and the mark methods, and
 * clearNeeded resets those flags. loadPending then frees unflagged slots, decodes flagged ones
 * from /r.x and reads texts from the locale file. Drawing and measuring walk group to sequence to
 * frame (partIndices) to part refs (partRefs) to sprite rectangles (spriteData), and all use the
 * shared codeMapper to turn objects into group and sequence indices.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// Asset cache: unpacks sprite/atlas data from /d.x and decodes images/objects from /r.x
// on demand for slots marked as needed; texts come from /text__<locale>.txt.
// Palette swaps happen at PNG byte-chunk level (rewriting the PNG's raw palette entries + CRC),
// not on decoded pixels.
public final class SpriteCache
{
    /**
     * Single shared cache, created by the first getInstance call and reused after that.
     */
    private static SpriteCache instance = null;

    // Sprite / atlas state (parsed from /d.x)
    private short[][] groupSequences; // groupSequences[group][sequence] = first index into partIndices
    /**
     * Indexed by positions taken from groupSequences; each entry is a part number used to index
     * partStart. One sequence covers a run of consecutive entries, and each entry is one animation
     * frame.
     */
    private short[] partIndices;      // frame -> part index list
    /**
     * partStart[p] is the first triple of part p in partRefs; the part ends at partStart[p + 1],
     * or at the last triple for the final part (see getPartEnd).
     */
    private short[] partStart;        // partStart: offsets into partRefs (spriteref triples)
    /**
     * Triple t occupies partRefs[t*3..t*3+2]; the offsets are stored already unbiased, so they can
     * be negative.
     */
    private short[] partRefs;         // flat spriteref table: [spriteIndex, dx, dy] triples
    /**
     * Sprite s occupies spriteData[s*5..s*5+4]; the first element doubles as the image slot index,
     * because image slots come first in needed.
     */
    private short[] spriteData;       // spriteData: [imageIndex, srcX, srcY, width, height] quintuples
    /**
     * groupLinks[g*2] is a flip mode (drawFrame treats 1, 2 and 3 as horizontal, vertical and
     * both) and groupLinks[g*2+1] is the group whose frames g borrows.
     */
    private short[] groupLinks;       // pairs of [flipMode, linkedGroup] per group
    private Image[] images;           // decoded images cache
    /**
     * Holds array references as passed, not copies; the first registration per image stays until
     * loadPending consumes it or clearVisible clears it.
     */
    private int[][][] paletteSwaps;   // palette swap pairs: [i][0]=oldColors [i][1]=newColors
    /**
     * 256 entries, built once by buildCrcTable during loadData and used only by recolorPng.
     */
    private long[] crcTable;          // crc32 lookup table
    /**
     * objects[slot][depth][width][height]; a null cell means the block held an empty entry there.
     */
    private Object[][][][] objects;   // parsed object trees
    /**
     * Parallel to objects; read right after each object tree and released together with it.
     */
    private short[][][] objectExtras; // extra short arrays read after each object tree
    private byte[] conditionArgCounts;    // argument count per script condition code
    private byte[] actionArgCounts;       // argument count per script action code
    private short[][][] shortBlocks;  // parsed 2D short blocks
    public String[][] texts;          // parsed text arrays
    /**
     * Slot layout shared with needed: image slots first, then object slots, short block slots and
     * text slots. Text entries exist in the layout, but texts are read from the locale file, not
     * from these offsets.
     */
    private int[] blockOffsets;       // block byte offsets inside /r.x
    /**
     * Same index layout as blockOffsets. An object slot i is needed[images.length + i], and so on
     * for the later kinds.
     */
    private boolean[] needed;         // per-slot "needed" flags (images, objects, short blocks, texts)
    /**
     * markVisible and setPalette add the value 1 and linkPalette adds 2 to an image; loadPending
     * decodes a link source for direct use only when it reaches 3.
     */
    private byte[] loadState;         // per-image state (0=unused 1=needed 2=needed as link source 3=both)
    /**
     * Incremented by tick; compared with loadTotal to end the animation and to throttle repaints.
     */
    public int loadStep;              // loader progress counter (animation)
    /**
     * Estimated tick count for one load: loadPending rebuilds it from the number of pending slots.
     */
    public int loadTotal;             // loader progress total (animation)
    /**
     * Milliseconds tick sleeps after each repaint it performs.
     */
    private int tickDelay;            // animation tick delay ms
    /**
     * When false, tick does nothing, so loads run without repainting.
     */
    private boolean animating;        // true while loader animation runs
    /**
     * While true, loadPending adds to the preset loadTotal instead of restarting it at 1.
     */
    private boolean slowAnimation;    // true while slow loader animation runs

    // Resolves an object to its group / sequence indices
    private CodeMapper codeMapper = new CodeMapper();
    // Image link: a source image holds the index of its recolored copy, the copy holds the
    // source index negated; -9999 means no link.
    private short[] linkedTo;

    /**
     * Private, so the cache is reached only through getInstance; the arrays stay null until
     * loadData runs.
     */
    private SpriteCache()
    {
        this.tickDelay = 10;
        this.loadTotal = 1;
        this.slowAnimation = false;
    }

    /**
     * Creates the instance on first call with no locking; every later call returns the same
     * object.
     */
    public static SpriteCache getInstance()
    {
        if (instance == null)
        {
            instance = new SpriteCache();
        }
        return instance;
    }

    // Parse sprite/atlas schema from /d.x.
    public final void loadData()
    {
        // Starts as null so the finally block can tell whether the stream was ever opened.
        DataInputStream dis = null;
        try
        {
            // The resource is looked up through the MIDlet's class, so the leading slash names the
            // root of the application's resources.
            dis = new DataInputStream(XMain.getInstance().getMIDlet().getClass().getResourceAsStream("/d.x"));
            // The first four bytes carry nothing this loader uses.
            dis.readInt(); // header (skipped)

            // group sequences and group links
            final short groupCount;
            // Every count and value in /d.x is a compact short (see readCompactShort); groupLinks
            // needs two entries per group.
            this.groupSequences = new short[groupCount = readCompactShort(dis)][];
            this.groupLinks = new short[groupCount << 1];
            this.tick();
            for (int ai = 0; ai < groupCount; ai++)
            {
                // Each group record is laid out as flip mode, linked group, sequence count, then
                // that many sequence start positions.
                this.groupLinks[ai << 1] = readCompactShort(dis);
                this.groupLinks[(ai << 1) + 1] = readCompactShort(dis);
                final short gi;
                // Only sequence starts are stored; getRangeEnd derives each end from the next
                // start, so starts must ascend across all groups.
                this.groupSequences[ai] = new short[gi = readCompactShort(dis)];
                for (int gj = 0; gj < gi; gj++)
                {
                    this.groupSequences[ai][gj] = readCompactShort(dis);
                }
            }

            // part indices
            final short partCount;
            // One entry per frame across all sequences of all groups.
            this.partIndices = new short[partCount = readCompactShort(dis)];
            this.tick();
            for (int bi = 0; bi < partCount; bi++)
            {
                this.partIndices[bi] = readCompactShort(dis);
            }

            // part start offsets, first entry is always 0
            final short startCount;
            // The file stores startCount - 1 values; entry 0 is implied, so the loop starts at 1.
            this.partStart = new short[startCount = readCompactShort(dis)];
            this.partStart[0] = 0;
            this.tick();
            for (int ci = 1; ci < startCount; ci++)
            {
                this.partStart[ci] = readCompactShort(dis);
            }

            // part refs; dx/dy are stored with a +64 bias
            final short refCount;
            // refCount triples, stored flat as spriteIndex, dx, dy.
            this.partRefs = new short[(refCount = readCompactShort(dis)) * 3];
            this.tick();
            for (int di = 0; di < refCount; di++)
            {
                this.partRefs[di * 3] = readCompactShort(dis);
                // A stored 70 becomes dx 6 and a stored 0 becomes -64, so offsets from -64 up stay
                // inside the one-byte compact range longer.
                this.partRefs[di * 3 + 1] = (short) (readCompactShort(dis) - 64);
                this.partRefs[di * 3 + 2] = (short) (readCompactShort(dis) - 64);
            }

            // sprite data: [image, srcX, srcY, width, height] per sprite
            final short spriteCount;
            // Five compact shorts per sprite: image slot, source x, source y, width and height
            // inside that image.
            this.spriteData = new short[(spriteCount = readCompactShort(dis)) * 5];
            this.tick();
            for (int ei = 0; ei < spriteCount; ei++)
            {
                this.spriteData[ei * 5] = readCompactShort(dis);
                this.spriteData[ei * 5 + 1] = readCompactShort(dis);
                this.spriteData[ei * 5 + 2] = readCompactShort(dis);
                this.spriteData[ei * 5 + 3] = readCompactShort(dis);
                this.spriteData[ei * 5 + 4] = readCompactShort(dis);
            }
            this.tick();

            // argument counts of the script conditions, then of the actions
            final short la;
            // Counts are narrowed to bytes; the script code that reads them is outside this class
            // and uses the getters below.
            this.conditionArgCounts = new byte[la = readCompactShort(dis)];
            for (int li = 0; li < la; li++)
            {
                this.conditionArgCounts[li] = (byte) readCompactShort(dis);
            }
            this.tick();
            final short mb;
            this.actionArgCounts = new byte[mb = readCompactShort(dis)];
            for (int bbi = 0; bbi < mb; bbi++)
            {
                this.actionArgCounts[bbi] = (byte) readCompactShort(dis);
            }

            // image slots
            final short imageCount;
            // imageCount also sizes paletteSwaps, linkedTo and loadState, which are indexed by the
            // same image slot.
            this.images = new Image[imageCount = readCompactShort(dis)];
            this.paletteSwaps = new int[imageCount][][];
            this.linkedTo = new short[imageCount];
            this.loadState = new byte[imageCount];
            this.tick();
            // Every image starts undecoded, unswapped, unlinked and unflagged.
            for (int gi = 0; gi < imageCount; gi++)
            {
                this.images[gi] = null;
                this.paletteSwaps[gi] = null;
                this.linkedTo[gi] = -9999;
                this.loadState[gi] = 0;
            }
            // Built here because recolorPng can run during any later loadPending.
            this.buildCrcTable();

            // object slots
            final short objCount;
            // objectExtras is sized to match, so the two stay paired by slot index.
            this.objects = new Object[objCount = readCompactShort(dis)][][][];
            this.objectExtras = new short[objCount][][];
            this.tick();
            for (int oi = 0; oi < objCount; oi++)
            {
                this.objects[oi] = null;
            }

            // short block slots
            final short bc;
            // Slots for plain two-dimensional short tables, decoded later on demand.
            this.shortBlocks = new short[bc = readCompactShort(dis)][][];
            this.tick();
            for (int bci = 0; bci < bc; bci++)
            {
                this.shortBlocks[bci] = null;
            }

            // text slots
            final short tc;
            // texts is public; its slots are filled by loadPending from the locale text file.
            this.texts = new String[tc = readCompactShort(dis)][];
            this.tick();
            for (int ti = 0; ti < tc; ti++)
            {
                this.texts[ti] = null;
            }

            // block offsets table inside /r.x
            this.blockOffsets = new int[imageCount + objCount + bc + tc];
            this.needed = new boolean[imageCount + objCount + bc + tc];
            this.tick();
            for (int oi = 0; oi < this.blockOffsets.length; oi++)
            {
                // Offsets are measured from the end of the 4-byte header of /r.x, because
                // loadPending skips that header before applying them.
                this.blockOffsets[oi] = dis.readInt();
                this.needed[oi] = false;
            }
        }
        catch (IOException ioe)
        {
            // On a read failure the error goes to XMain.showError; arrays created before the
            // failure keep what was read.
            XMain.getInstance().showError(ioe);
        }
        finally
        {
            try
            {
                if (dis != null)
                {
                    dis.close();
                    // Requests a collection once the stream is closed, after the bulk of loading
                    // allocations.
                    System.gc();
                }
            }
            catch (Exception e)
            {
                XMain.getInstance().showError(e);
            }
        }
    }

    // End index (into partIndices) of the given sequence of a group.
    private int getRangeEnd(int groupIndex, int varIndex)
    {
        // Example: groupSequences = {{0,3},{},{5}} and 8 frames: getRangeEnd(0,0) is 3;
        // getRangeEnd(0,1) skips the empty group 1 and returns 5; getRangeEnd(2,0) finds no later
        // group and returns 8.
        int cc;
        if (varIndex < this.groupSequences[groupIndex].length - 1)
        {
            cc = this.groupSequences[groupIndex][varIndex + 1];
        }
        else
        {
            // For a group's last sequence, the end is the start of the first later group that has
            // sequences.
            cc = groupIndex + 1;
            while (cc < this.groupSequences.length)
            {
                if (this.groupSequences[cc].length > 0)
                {
                    return this.groupSequences[cc][0];
                }
                cc++;
            }
            // No later group has sequences, so the run extends to the end of partIndices.
            cc = this.partIndices.length;
        }
        return cc;
    }

    // End index of a part's spriteref triples in partRefs.
    private int getPartEnd(int partIndex)
    {
        // Example: partStart = {0,2,5} with 7 triples: part 1 ends at 5 and part 2, the last, ends
        // at 7.
        return (partIndex == this.partStart.length - 1) ? this.partRefs.length / 3 : this.partStart[partIndex + 1];
    }

    // Mark all images referenced by a group (following its link) as needed.
    public final void markVisible(int groupIndex)
    {
        // A non-zero flip mode means the group draws another group's frames, so the images to flag
        // are those of the linked group.
        if (this.groupLinks[groupIndex << 1] != 0)
        {
            groupIndex = this.groupLinks[(groupIndex << 1) + 1];
        }

        // Visits every sequence, every frame in it and every part ref in each frame, so each image
        // used by any frame of the group is flagged.
        for (int vi = 0; vi < this.groupSequences[groupIndex].length; vi++)
        {
            for (int si = this.groupSequences[groupIndex][vi]; si < this.getRangeEnd(groupIndex, vi); si++)
            {
                final short partIdx = this.partIndices[si];

                for (int ri = this.partStart[partIdx]; ri < this.getPartEnd(partIdx); ri++)
                {
                    // The referenced sprite's first element is its image slot, which is also its
                    // index in needed.
                    final short imageIdx = this.spriteData[this.partRefs[ri * 3] * 5];
                    this.needed[imageIdx] = true;
                    // 2 becomes 3 (needed as a link source and directly) and 0 becomes 1; states 1
                    // and 3 are left as they are.
                    if (this.loadState[imageIdx] == 2)
                    {
                        this.loadState[imageIdx] = 3;
                    }
                    else if (this.loadState[imageIdx] == 0)
                    {
                        this.loadState[imageIdx] = 1;
                    }
                }
            }
        }
    }

    // Clear state for all images referenced by a group (following its link).
    public final void clearVisible(int groupIndex)
    {
        // Follows the same link as markVisible, so the two calls cover the same images.
        if (this.groupLinks[groupIndex << 1] != 0)
        {
            groupIndex = this.groupLinks[(groupIndex << 1) + 1];
        }

        for (int vi = 0; vi < this.groupSequences[groupIndex].length; vi++)
        {
            for (int si = this.groupSequences[groupIndex][vi]; si < this.getRangeEnd(groupIndex, vi); si++)
            {
                final short partIdx = this.partIndices[si];

                for (int ri = this.partStart[partIdx]; ri < this.getPartEnd(partIdx); ri++)
                {
                    final short imageIdx = this.spriteData[this.partRefs[ri * 3] * 5];
                    // Releases the decoded image at once, without waiting for loadPending, and
                    // drops its swap and link.
                    this.needed[imageIdx] = false;
                    this.loadState[imageIdx] = 0;
                    this.images[imageIdx] = null;
                    this.paletteSwaps[imageIdx] = null;
                    this.linkedTo[imageIdx] = -9999;
                }
            }
        }
    }

    // Register a palette swap (oldColors -> newColors) for all images in a group.
    public final void setPalette(int groupIndex, int[] oldColors, int[] newColors)
    {
        // Uses groupIndex as given, without following groupLinks, so the images flagged are those
        // of the group's own frames.
        for (int vi = 0; vi < this.groupSequences[groupIndex].length; vi++)
        {
            for (int si = this.groupSequences[groupIndex][vi]; si < this.getRangeEnd(groupIndex, vi); si++)
            {
                final short partIdx = this.partIndices[si];

                for (int ri = this.partStart[partIdx]; ri < this.getPartEnd(partIdx); ri++)
                {
                    final short imageIdx = this.spriteData[this.partRefs[ri * 3] * 5];
                    // Flags the image and registers the swap in one pass, so the next loadPending
                    // decodes it recolored.
                    this.needed[imageIdx] = true;
                    // A swap already registered and not yet consumed wins; later calls before the
                    // next load leave it in place.
                    if (this.paletteSwaps[imageIdx] == null)
                    {
                        this.paletteSwaps[imageIdx] = new int[2][];
                        this.paletteSwaps[imageIdx][0] = oldColors;
                        this.paletteSwaps[imageIdx][1] = newColors;
                    }
                    // Same state change as markVisible: 2 becomes 3 and 0 becomes 1.
                    if (this.loadState[imageIdx] == 2)
                    {
                        this.loadState[imageIdx] = 3;
                    }
                    else if (this.loadState[imageIdx] == 0)
                    {
                        this.loadState[imageIdx] = 1;
                    }
                }
            }
        }
    }

    // Make the images of groupA recolored copies of the matching images of groupB.
    public final void linkPalette(int groupA, int groupB, int[] oldColors, int[] newColors)
    {
        // Walks groupA and groupB in step: sequence vi of A pairs with sequence vi of B, frame
        // with frame (bStep) and part ref with part ref (rb). groupB must therefore have at least
        // as many sequences, frames and refs in matching positions.
        for (int vi = 0; vi < this.groupSequences[groupA].length; vi++)
        {
            // Start of the matching sequence in groupB, advanced one frame for each frame of
            // groupA.
            int bStep = this.groupSequences[groupB][vi];

            for (int si = this.groupSequences[groupA][vi]; si < this.getRangeEnd(groupA, vi); si++)
            {
                final short partA = this.partIndices[si];
                final short partB = this.partIndices[bStep];
                // First ref of B's matching frame, advanced together with A's ref index.
                int rb = this.partStart[partB];

                for (int ri = this.partStart[partA]; ri < this.getPartEnd(partA); ri++)
                {
                    final short imageA = this.spriteData[this.partRefs[ri * 3] * 5];
                    // Image of the corresponding ref in groupB, which becomes the source of the
                    // recolored copy imageA.
                    final short imageB = this.spriteData[this.partRefs[rb * 3] * 5];

                    if (this.paletteSwaps[imageA] == null)
                    {
                        this.paletteSwaps[imageA] = new int[2][];
                        this.paletteSwaps[imageA][0] = oldColors;
                        this.paletteSwaps[imageA][1] = newColors;
                    }
                    // Example: imageB 4 and imageA 9 give linkedTo[9] = -4 and linkedTo[4] = 9, so
                    // image 4's block produces both images.
                    this.linkedTo[imageA] = (short) (imageB * -1);
                    this.linkedTo[imageB] = imageA;
                    this.needed[imageB] = true;
                    this.needed[imageA] = true;
                    rb++;
                    // imageB is needed as a link source: 1 becomes 3 and 0 becomes 2. imageA's own
                    // loadState is not changed.
                    if (this.loadState[imageB] == 1)
                    {
                        this.loadState[imageB] = 3;
                    }
                    else if (this.loadState[imageB] == 0)
                    {
                        this.loadState[imageB] = 2;
                    }
                }
                bStep++;
            }
        }
    }

    // External callers use these to mark an object / short block / text slot as needed.
    public final void markObject(int i)
    {
        // Example: with 40 image slots, object 2 is flagged at needed[42].
        this.needed[i + this.images.length] = true;
    }

    public final void markShortBlock(int i)
    {
        // Short block slots follow all image and object slots in needed.
        this.needed[i + this.images.length + this.objects.length] = true;
    }

    public final void markText(int i)
    {
        // Text slots come last in needed, after images, objects and short blocks.
        this.needed[i + this.images.length + this.objects.length + this.shortBlocks.length] = true;
    }

    // Accessors into lazily-loaded data.
    public final Object[][][] getObjects(int index)
    {
        // Null until loadPending decodes this slot; it is set back to null when a later load finds
        // it unflagged.
        return this.objects[index];
    }

    public final short[][] getEntityExtras(int index)
    {
        // Null under the same conditions as getObjects for the same index.
        return this.objectExtras[index];
    }

    public final byte[] getConditionArgCounts()
    {
        // Returns the array read in loadData, indexed by script condition code.
        return this.conditionArgCounts;
    }

    public final byte[] getActionArgCounts()
    {
        // Returns the array read in loadData, indexed by script action code.
        return this.actionArgCounts;
    }

    public final short[][] getShortBlock(int index)
    {
        // Null until loadPending decodes this slot; it is freed again when no longer flagged.
        return this.shortBlocks[index];
    }

    public final String[] getTexts(int index)
    {
        // Null if the text slot was not flagged, or if reading the text file failed before
        // reaching it.
        return this.texts[index];
    }

    // Load pending blocks from /r.x and texts into cache slots.
    public final void loadPending()
    {
        // si walks the combined slot layout of needed and blockOffsets, so every loop must advance
        // it for every slot, loaded or not.
        int si = 0; // slot index walker

        // A slow animation keeps the 12 preset by startSlowAnimation and adds to it; otherwise the
        // count restarts at 1.
        if (this.slowAnimation == false)
        {
            this.loadTotal = 1;
        }
        // Three extra ticks cover the fixed steps before decoding starts. Example: no slow
        // animation and 5 pending slots give 1 + 3 + 5 = 9, reduced to 8 below.
        this.loadTotal += 3;

        // First pass: release slots no longer needed and count what will be decoded.
        for (int gi = 0; gi < this.images.length; gi++)
        {
            // An unflagged image is dropped and unlinked; its registered palette swap, if any, is
            // kept.
            if (!this.needed[si])
            {
                this.images[gi] = null;
                this.linkedTo[gi] = -9999;
                this.loadState[gi] = 0;
            }
            else if (this.images[gi] != null || this.loadState[gi] == 3 && this.linkedTo[gi] >= 0)
            {
                // keep
            }
            else
            {
                // The slot is flagged, not yet decoded and not a both-ways link source, so its
                // decode adds one expected tick.
                this.loadTotal++;
            }
            si++;
        }

        // objects
        for (int oi = 0; oi < this.objects.length; oi++)
        {
            if (!this.needed[si])
            {
                // Dropping an object slot also drops its extras, which only make sense with the
                // tree they followed.
                this.objects[oi] = null;
                this.objectExtras[oi] = null;
            }
            else if (this.objects[oi] == null)
            {
                this.loadTotal++;
            }
            si++;
        }

        // short blocks
        for (int bi = 0; bi < this.shortBlocks.length; bi++)
        {
            if (!this.needed[si])
            {
                // Unflagged short blocks are released; flagged ones that are missing count toward
                // loadTotal.
                this.shortBlocks[bi] = null;
            }
            else if (this.shortBlocks[bi] == null)
            {
                this.loadTotal++;
            }
            si++;
        }

        // texts
        for (int ti = 0; ti < this.texts.length; ti++)
        {
            if (!this.needed[si])
            {
                // Unflagged text slots are released here too, even though they are refilled from
                // the locale file.
                this.texts[ti] = null;
            }
            else if (this.texts[ti] == null)
            {
                this.loadTotal++;
            }
            si++;
        }

        // Runs after all unneeded slots are released, before new data is allocated.
        System.gc();
        if (this.loadTotal > 1)
        {
            // Brings loadTotal down by one while keeping it at least 1.
            this.loadTotal--;
        }

        // Second pass: open /r.x and decode pending blocks slot by slot using blockOffsets.
        DataInputStream dis = null;
        // First of the three fixed ticks counted above.
        this.tick();
        try
        {
            dis = new DataInputStream(XMain.getInstance().getMIDlet().getClass().getResourceAsStream("/r.x"));
            // Skips the 4-byte header, so the blockOffsets values are measured from this point.
            dis.readInt();
            this.tick();
            si = 0;
            // Jumps to the first slot's block; streamPos then records where the stream sits, in
            // blockOffsets terms.
            dis.skipBytes(this.blockOffsets[0]);
            int streamPos = this.blockOffsets[0];
            this.tick();

            // Images: skip to the block, read the PNG bytes, apply palette swaps via recolorPng()
            // and wrap with Image.createImage(bytes, 0, len). Object slots decode 3-level
            // nested object arrays via readCompactShort().
            int gi2 = 0;
            while (gi2 < this.images.length)
            {
                if (this.images[gi2] == null && this.needed[si])
                {
                    // Only forward skips happen, so offsets must ascend with slot index. Example:
                    // offsets {0,120,300}, slot 0 decoded so streamPos is 120, slot 1 not needed,
                    // slot 2 needed: skip 300 - 120 = 180 bytes.
                    if (this.blockOffsets[si] != streamPos)
                    {
                        dis.skipBytes(this.blockOffsets[si] - streamPos);
                    }
                    // Each image block is a 4-byte length followed by that many bytes of PNG data.
                    final int chunkLen = dis.readInt();
                    final byte[] rawBytes = new byte[chunkLen];
                    dis.readFully(rawBytes);
                    final short partner;
                    // A non-negative link means this image is the source of a recolored copy. The
                    // copy is built from tmp so that rawBytes stay unchanged for this image's own
                    // decode.
                    if ((partner = this.linkedTo[gi2]) >= 0 && this.paletteSwaps[partner] != null)
                    {
                        // linked pair: the partner is a recolored copy of this image
                        byte[] tmp = new byte[chunkLen];
                        System.arraycopy(rawBytes, 0, tmp, 0, chunkLen);
                        this.recolorPng(tmp, this.paletteSwaps[partner][0], this.paletteSwaps[partner][1]);
                        this.images[partner] = Image.createImage(tmp, 0, chunkLen);
                        // Consuming the partner's swap here means a later visit to the partner, if
                        // it is still null, cannot recolor it a second time.
                        this.paletteSwaps[partner] = null;
                        // loadState 3 means this source is also drawn directly, so its own image
                        // is decoded too, with its own swap if one is registered.
                        if (this.loadState[gi2] > 2)    // also needed directly: decode this image too
                        {
                            if (this.paletteSwaps[gi2] != null)
                            {
                                this.recolorPng(rawBytes, this.paletteSwaps[gi2][0], this.paletteSwaps[gi2][1]);
                                this.images[gi2] = Image.createImage(rawBytes, 0, chunkLen);
                                this.paletteSwaps[gi2] = null;
                            }
                            else
                            {
                                this.images[gi2] = Image.createImage(rawBytes, 0, chunkLen);
                            }
                        }
                    }
                    else if (this.paletteSwaps[gi2] != null)   // own palette swap
                    {
                        // An image with its own swap is recolored in place and decoded; no copy is
                        // needed because rawBytes are not used again.
                        this.recolorPng(rawBytes, this.paletteSwaps[gi2][0], this.paletteSwaps[gi2][1]);
                        this.images[gi2] = Image.createImage(rawBytes, 0, chunkLen);
                        this.paletteSwaps[gi2] = null;
                    }
                    else if (partner == -9999 || this.loadState[gi2] > 2)   // no link, or drawn directly
                    {
                        // Plain decode for unlinked images, or linked ones also drawn directly.
                        // Other cases, such as a recolored copy without a pending swap, leave
                        // images[gi2] null.
                        this.images[gi2] = Image.createImage(rawBytes, 0, chunkLen);
                        this.paletteSwaps[gi2] = null;
                    }
                    // Assumes each block ends where the next slot's block begins; the last slot
                    // has no successor, so the index is guarded.
                    if (si < this.blockOffsets.length - 1)
                    {
                        streamPos = this.blockOffsets[si + 1];
                    }
                    // One tick per decoded block, matching the count made in the first pass.
                    this.tick();
                }
                si++;
                gi2++;
            }
            for (int oi2 = 0; oi2 < this.objects.length; oi2++)
            {
                if (this.objects[oi2] == null && this.needed[si])
                {
                    if (this.blockOffsets[si] != streamPos)
                    {
                        dis.skipBytes(this.blockOffsets[si] - streamPos);
                    }
                    final short depth;
                    final short width;
                    final short height;
                    // The three dimensions are read in the order they appear because Java
                    // evaluates array dimension expressions left to right.
                    this.objects[oi2] = new Object[depth = readCompactShort(dis)][width = readCompactShort(dis)][height = readCompactShort(dis)];
                    for (int d0 = 0; d0 < depth; d0++)
                    {
                        for (int d1 = 0; d1 < width; d1++)
                        {
                            for (int d2 = 0; d2 < height; d2++)
                            {
                                final int classIdx;
                                // Cells store class index plus one, so a stored 0 marks an empty
                                // cell. Example: a stored 3 gives classIdx 2, which creates a
                                // Stats.
                                if ((classIdx = readCompactShort(dis) - 1) < 0)
                                {
                                    this.objects[oi2][d0][d1][d2] = null;
                                }
                                else
                                {
                                    Object obj = null;
                                    switch (classIdx)
                                    {
                                    case 0:
                                        obj = new Hero();
                                        break;
                                    case 1:
                                        obj = new Pair();
                                        break;
                                    case 2:
                                        obj = new Stats();
                                        break;
                                    case 3:
                                        obj = new DelayedAction();
                                        break;
                                    case 4:
                                        obj = new OneShot();
                                        break;
                                    case 5:
                                        obj = new OptionItem();
                                        break;
                                    case 6:
                                        obj = new Mover();
                                        break;
                                    // An unknown class index leaves obj null, but its field values
                                    // are still read below, so the stream stays aligned.
                                    default:
                                        break;
                                    }
                                    final Object objRef = obj;
                                    // Field values follow in field order. Each one is read even
                                    // when it is skipped or ignored, so the next cell starts at
                                    // the right byte.
                                    final short fields = readCompactShort(dis);
                                    for (int fieldIdx = 0; fieldIdx < fields; fieldIdx++)
                                    {
                                        final short val;
                                        // 127 marks a field left at its default
                                        if ((val = readCompactShort(dis)) != 127)
                                        {
                                            switch (classIdx < 0 ? this.codeMapper.findTypeIndex(objRef) : classIdx)
                                            {

                                            case 0x0:
                                                // Field positions map to fields in declaration order
                                                // of the record; positions not listed here are read
                                                // and ignored.
                                                switch (fieldIdx)
                                                {

                                                case 0x0:
                                                    ((Hero) objRef).kind = val;
                                                    break;

                                                case 0x1:
                                                    ((Hero) objRef).facing = val;
                                                    break;
                                                }
                                                break;

                                            case 0x1:
                                                switch (fieldIdx)
                                                {

                                                case 0x0:
                                                    ((Pair) objRef).first = val;
                                                    break;

                                                case 0x1:
                                                    ((Pair) objRef).second = val;
                                                    break;
                                                }
                                                break;

                                            case 0x2:
                                                switch (fieldIdx)
                                                {

                                                case 0x0:
                                                    ((Stats) objRef).strength = val;
                                                    break;

                                                case 0x1:
                                                    ((Stats) objRef).agility = val;
                                                    break;

                                                case 0x2:
                                                    ((Stats) objRef).id = val;
                                                    break;

                                                case 0x3:
                                                    ((Stats) objRef).inactive = val;
                                                    break;
                                                }
                                                break;

                                            case 0x3:
                                                switch (fieldIdx)
                                                {

                                                case 0x0:
                                                    ((Stats) objRef).strength = val;
                                                    break;

                                                case 0x1:
                                                    ((DelayedAction) objRef).agility = val;
                                                    break;

                                                case 0x2:
                                                    ((DelayedAction) objRef).delay = val;
                                                    break;

                                                case 0x3:
                                                    ((DelayedAction) objRef).id = val;
                                                    break;

                                                case 0x4:
                                                    ((DelayedAction) objRef).inactive = val;
                                                    break;
                                                }
                                                break;

                                            case 0x4:
                                                switch (fieldIdx)
                                                {

                                                case 0x0:
                                                    ((OneShot) objRef).strength = val;
                                                    break;

                                                case 0x1:
                                                    ((OneShot) objRef).agility = val;
                                                    break;

                                                case 0x2:
                                                    ((OneShot) objRef).fired = val;
                                                    break;

                                                case 0x3:
                                                    ((OneShot) objRef).id = val;
                                                    break;

                                                case 0x4:
                                                    ((OneShot) objRef).inactive = val;
                                                    break;
                                                }
                                                break;

                                            case 0x5:
                                                switch (fieldIdx)
                                                {

                                                case 0x0:
                                                    ((OptionItem) objRef).strength = val;
                                                    break;

                                                case 0x1:
                                                    ((OptionItem) objRef).agility = val;
                                                    break;

                                                case 0x2:
                                                    ((OptionItem) objRef).fired = val;
                                                    break;

                                                case 0x3:
                                                    ((OptionItem) objRef).id = val;
                                                    break;

                                                case 0x4:
                                                    ((OptionItem) objRef).inactive = val;
                                                    break;

                                                case 0x5:
                                                    ((OptionItem) objRef).requiredItem = val;
                                                    break;

                                                case 0x6:
                                                    ((OptionItem) objRef).missingText = val;
                                                    break;

                                                default:
                                                    break;
                                                }
                                                break;

                                            case 0x6:
                                                switch (fieldIdx)
                                                {

                                                case 0x0:
                                                    ((Stats) objRef).strength = val;
                                                    break;

                                                case 0x1:
                                                    ((Mover) objRef).agility = val;
                                                    break;

                                                case 0x2:
                                                    ((Mover) objRef).id = val;
                                                    break;

                                                case 0x3:
                                                    ((Mover) objRef).inactive = val;
                                                    break;

                                                case 0x4:
                                                    ((Mover) objRef).homeX = val;
                                                    break;

                                                case 0x5:
                                                    ((Mover) objRef).homeY = val;
                                                    break;

                                                case 0x6:
                                                    ((Mover) objRef).awayX = val;
                                                    break;

                                                case 0x7:
                                                    ((Mover) objRef).awayY = val;
                                                    break;

                                                case 0x8:
                                                    ((Mover) objRef).enemyLevel = val;
                                                    break;
                                                }
                                                break;

                                            default:
                                                break;
                                            }
                                        }
                                    }
                                    // The cell gets the new object even if no field was set, so
                                    // objects keep their constructor defaults.
                                    this.objects[oi2][d0][d1][d2] = objRef;
                                }
                            }
                        }
                    }
                    // The stored count is doubled: a stored 3 gives 6 arrays, each read as its own
                    // length followed by that many compact shorts.
                    this.objectExtras[oi2] = new short[readCompactShort(dis) << 1][];
                    for (int e1 = 0; e1 < this.objectExtras[oi2].length; e1++)
                    {
                        final short sc;
                        this.objectExtras[oi2][e1] = new short[sc = readCompactShort(dis)];
                        for (int e2 = 0; e2 < sc; e2++)
                        {
                            this.objectExtras[oi2][e1][e2] = readCompactShort(dis);
                        }
                    }
                    // Same stream-position step as for images, so the next flagged block is
                    // reached by a forward skip.
                    if (si < this.blockOffsets.length - 1)
                    {
                        streamPos = this.blockOffsets[si + 1];
                    }
                    this.tick();
                }
                si++;
            }
            for (int bi2 = 0; bi2 < this.shortBlocks.length; bi2++)
            {
                if (this.shortBlocks[bi2] == null && this.needed[si])
                {
                    if (this.blockOffsets[si] != streamPos)
                    {
                        dis.skipBytes(this.blockOffsets[si] - streamPos);
                    }
                    final short rows;
                    final short cols;
                    // Rows then columns, both compact shorts, followed by the values in row-major
                    // order.
                    this.shortBlocks[bi2] = new short[rows = readCompactShort(dis)][cols = readCompactShort(dis)];
                    for (int row = 0; row < rows; row++)
                    {
                        for (int col = 0; col < cols; col++)
                        {
                            this.shortBlocks[bi2][row][col] = readCompactShort(dis);
                        }
                    }
                    if (si < this.blockOffsets.length - 1)
                    {
                        streamPos = this.blockOffsets[si + 1];
                    }
                    this.tick();
                }
                si++;
            }
        }
        catch (IOException ioe)
        {
            // A read failure stops decoding here; slots not reached stay null, and the text file
            // is still read below.
            XMain.getInstance().showError(ioe);
        }
        finally
        {
            try
            {
                if (dis != null)
                {
                    dis.close();
                }
            }
            catch (Exception e)
            {
                XMain.getInstance().showError(e);
            }
        }

        try
        {
            // Texts come from a per-locale file chosen by BitmapFont.localeIndex, not from /r.x.
            // si continues into the text slots of needed. A failure here is swallowed and leaves
            // the remaining text slots null.
            dis = new DataInputStream(XMain.getInstance().getMIDlet().getClass().getResourceAsStream("/text__" + BitmapFont.locales[BitmapFont.localeIndex] + ".txt"));
            // Skips a 2-byte header before the first text group.
            dis.readShort();

            final int tc = this.texts.length;
            for (int ti = 0; ti < tc; ti++)
            {
                if (this.texts[ti] == null && this.needed[si])
                {
                    final short gc;
                    // A group is a short string count followed by that many readUTF strings, each
                    // a 2-byte length and modified UTF-8 bytes.
                    this.texts[ti] = new String[gc = dis.readShort()];
                    for (int e2 = 0; e2 < gc; e2++)
                    {
                        this.texts[ti][e2] = dis.readUTF();
                    }
                    this.tick();
                }
                else
                {
                    // advance the stream past these group entries without reading text
                    final short gc = dis.readShort();
                    // Skipped groups are stepped over string by string, using each string's
                    // readUTF length prefix. Example: a prefix of 5 skips 5 bytes; a prefix of 0
                    // skips nothing.
                    for (int skipIdx = 0; skipIdx < gc; skipIdx++)
                    {
                        final short sc;
                        if ((sc = dis.readShort()) > 0)
                        {
                            dis.skipBytes(sc);
                        }
                    }
                }
                si++;
            }
        }
        catch (Exception e)
        {
        }
        finally
        {
            try
            {
                if (dis != null)
                {
                    dis.close();
                }
            }
            catch (Exception e)
            {
            }
        }

        // Clears pending input, so presses made while loading are not acted on afterwards.
        XMain.getInstance().inputPressed = XMain.INPUT_NONE;
        XMain.getInstance().inputReleased = XMain.INPUT_NONE;
        XMain.getInstance().inputRepeated = XMain.INPUT_NONE;
    }

    /**
     * Resets every flag; a following loadPending frees any slot that was not marked again in
     * between.
     */
    public final void clearNeeded()
    {
        for (int ii = 0; ii < this.needed.length; ii++)
        {
            this.needed[ii] = false;
        }
    }

    // Read a compact short: a non-negative first byte is the value itself; otherwise a second
    // byte follows, and bit 6 of the first byte selects a positive 15-bit value (clear) or a
    // sign-extended negative 16-bit value (set).
    private static short readCompactShort(DataInputStream dis) throws IOException
    {
        // Ranges: one byte covers 0..127, bit 6 clear covers 0..32767, bit 6 set covers
        // -16384..-1. Example: 0x05 gives 5; 0x81 0x2C gives 1 << 8 | 44 = 300; 0xC1 0x2C gives
        // the sign-extended -63 << 8 | 44 = -16084.
        short result;
        if ((result = dis.readByte()) < 0)
        {
            short low = dis.readByte();
            if ((result & 64) == 0)
            {
                // Masking with 127 drops the sign bit, so the high byte contributes only bits 8 to
                // 14.
                result = (short) ((result & 127) << 8 | (low & 255));
            }
            else
            {
                // The first byte is already negative as a short, so the shift keeps its sign and
                // the result is negative.
                result = (short) (result << 8 | (low & 255));
            }
        }
        return result;
    }

    // Replace listed colors in the PLTE chunk of PNG bytes and recompute that chunk's CRC.
    private void recolorPng(byte[] png, int[] oldColors, int[] newColors)
    {
        // PNG data starts after the 8-byte signature.
        int pos = 8;
        int chunkLen = 0;
        // Each chunk is a 4-byte length, 4-byte type, the data and a 4-byte CRC, hence the step of
        // chunkLen + 12.
        for (; pos < png.length; pos += chunkLen + 12)
        {
            chunkLen = XMain.getInstance().bytesToInt(png, pos);
            if (XMain.getInstance().bytesToInt(png, pos + 4) == 1347179589) // "PLTE"
            {
                break;
            }
        }
        // Moves from the chunk's length field past its type to the first palette byte.
        pos += 8;
        byte[] rgb = new byte[4];
        // Three bytes per palette entry: a 48-byte chunk holds 16 colors.
        for (int ci = 0; ci < chunkLen / 3; ci++)
        {
            rgb[0] = 0;
            rgb[1] = png[pos];
            rgb[2] = png[pos + 1];
            rgb[3] = png[pos + 2];
            // The leading zero byte makes color 0x00RRGGBB: bytes 0xFF, 0x80, 0x00 give 0xFF8000,
            // matching how oldColors are written.
            int color = XMain.getInstance().bytesToInt(rgb, 0);
            // The first matching entry in oldColors wins. Only the low three bytes of the new
            // color are written back, so any upper bits of newColors are dropped.
            for (int k = 0; k < oldColors.length; k++)
            {
                if (oldColors[k] == color)
                {
                    XMain.getInstance().intToBytes(newColors[k], rgb, 0);
                    png[pos] = rgb[1];
                    png[pos + 1] = rgb[2];
                    png[pos + 2] = rgb[3];
                    break;
                }
            }
            pos += 3;
        }
        // CRC covers chunk type and data
        int crcLen = chunkLen + 4;
        // After the loop, pos sits at the CRC field; stepping back over the data and the 4 type
        // bytes gives the type's start. Example: chunkLen 48 gives crcStart = pos - 52.
        int crcStart = pos - chunkLen - 4;
        // CRC-32 as used by PNG: the register starts at all ones and the final value is inverted
        // before it is stored.
        long crc = 4294967295L;
        for (int bi = 0; bi < crcLen; bi++)
        {
            // Table lookup on the low byte of register XOR data byte, combined with the register
            // shifted right by 8.
            crc = this.crcTable[(int) ((crc ^ png[crcStart + bi]) & 0xffL)] ^ crc >> 8;
        }
        // Overwrites the chunk's CRC so the recolored PNG still passes checks in
        // Image.createImage.
        XMain.getInstance().intToBytes((int) (crc ^ 0xffffffffL), png, pos);
    }

    private void buildCrcTable()
    {
        // Standard reflected CRC-32 table: for each byte value, eight shift-and-conditional-XOR
        // steps.
        this.crcTable = new long[256];
        for (int row = 0; row < 256; row++)
        {
            long crc = row;
            for (int bitIdx = 0; bitIdx < 8; bitIdx++)
            {
                if ((crc & 1L) == 1L)
                {
                    crc = (crc >> 1) ^ 0xEDB88320L;
                }
                else
                {
                    crc = crc >> 1;
                }
                // Written on every bit step; the value left after the eighth step is the table
                // entry.
                this.crcTable[row] = crc;
            }
        }
    }

    // Frame count of the sequence resolved for an object.
    public final int getFrameCount(int kind, Object target)
    {
        // Resetting to -1 first means that if resolve sets nothing, getCount sees negative indices
        // and returns 0.
        this.codeMapper.code = -1;
        this.codeMapper.subCode = -1;
        this.codeMapper.resolve(kind, target);
        return this.getCount(this.codeMapper.code, this.codeMapper.subCode);
    }

    // Frame count of a sequence of a group (following the group link when the group is empty).
    public final int getCount(int groupIndex, int sequenceIndex)
    {
        int count;
        // Example with groupSequences {{0,3},{},{5}}: getCount(0,1) is 5 - 3 = 2 frames. Negative
        // indices give 0.
        if (groupIndex >= 0 && sequenceIndex >= 0)
        {
            if (this.groupSequences[groupIndex].length == 0)
            {
                // An empty group borrows its linked group's frames; the linked group's own length
                // is not checked again.
                groupIndex = this.groupLinks[(groupIndex << 1) + 1];
            }
            count = this.getRangeEnd(groupIndex, sequenceIndex) - this.groupSequences[groupIndex][sequenceIndex];
        }
        else
        {
            count = 0;
        }
        return count;
    }

    // Top edge of the first frame resolved for an object.
    public final int getSpan(int kind, Object target, int tick, int mode)
    {
        this.codeMapper.code = -1;
        this.codeMapper.subCode = -1;
        this.codeMapper.resolve(kind, target);
        int group = this.codeMapper.code;
        int sequence = this.codeMapper.subCode;
        // Selects the top edge (minY) from the four bounds computed below; offset 0 picks the
        // sequence's first frame.
        int which = 1;
        int offset = 0;
        int result = -999;
        // Follows the link whenever the flip mode is non-zero, like markVisible, rather than only
        // for empty groups as getCount does.
        if (this.groupLinks[group << 1] != 0)
        {
            group = this.groupLinks[(group << 1) + 1];
        }
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        short partIdx = this.partIndices[this.groupSequences[group][sequence] + offset];
        // Example: refs (dx -8, dy -20, 16x20) and (dx -4, dy -6, 8x6) give minX -8, minY -20,
        // maxX 8, maxY 0, so the result is -20.
        for (int ri = this.partStart[partIdx]; ri < this.getPartEnd(partIdx); ri++)
        {
            short spriteIdx = this.partRefs[ri * 3];
            short dx = this.partRefs[ri * 3 + 1];
            short dy = this.partRefs[ri * 3 + 2];
            if (dx < minX)
            {
                minX = dx;
            }
            if (dy < minY)
            {
                minY = dy;
            }
            // Widths and heights come from the sprite rectangles, so the bounds are the union of
            // all part rectangles in this frame.
            if (dx + this.spriteData[spriteIdx * 5 + 3] > maxX)
            {
                maxX = dx + this.spriteData[spriteIdx * 5 + 3];
            }
            if (dy + this.spriteData[spriteIdx * 5 + 4] > maxY)
            {
                maxY = dy + this.spriteData[spriteIdx * 5 + 4];
            }
        }
        switch (which)
        {
        case 0:
            result = minX;
            break;
        case 1:
            result = minY;
            break;
        case 2:
            result = maxX - minX;
            break;
        case 3:
            result = maxY - minY;
            break;
        default:
            break;
        }
        return result;
    }

    // True when the first frame resolved for an object lies within 12 pixels of its origin.
    public final boolean fitsBox(int kind, Object target, int tick)
    {
        boolean fits = false;
        this.codeMapper.code = -1;
        this.codeMapper.subCode = -1;
        this.codeMapper.resolve(2, target);
        int group = this.codeMapper.code;
        int sequence = this.codeMapper.subCode;
        // An empty group has no frame to measure, so the answer is false before any indexing.
        if (this.groupSequences[group].length == 0)
        {
            return false;
        }
        int[] bounds = new int[4];
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        // Measures only the first frame of the resolved sequence and does not follow groupLinks.
        short partIdx = this.partIndices[this.groupSequences[group][sequence]];
        for (int ri = this.partStart[partIdx]; ri < this.getPartEnd(partIdx); ri++)
        {
            short spriteIdx = this.partRefs[ri * 3];
            short dx = this.partRefs[ri * 3 + 1];
            short dy = this.partRefs[ri * 3 + 2];
            if (dx < minX)
            {
                minX = dx;
            }
            if (dy < minY)
            {
                minY = dy;
            }
            if (dx + this.spriteData[spriteIdx * 5 + 3] > maxX)
            {
                maxX = dx + this.spriteData[spriteIdx * 5 + 3];
            }
            if (dy + this.spriteData[spriteIdx * 5 + 4] > maxY)
            {
                maxY = dy + this.spriteData[spriteIdx * 5 + 4];
            }
        }
        bounds[0] = minX;
        bounds[1] = minY;
        bounds[2] = maxX - minX;
        bounds[3] = maxY - minY;
        // All four edges must lie within -12..12. Example: dx -6, dy -10 and 12x10 give edges -6,
        // -10, 6, 0, so it fits; a top edge of -20 does not.
        if (Math.abs(bounds[0]) - 12 <= 0 && Math.abs(bounds[1]) - 12 <= 0 && Math.abs(bounds[0] + bounds[2]) - 12 <= 0
                && Math.abs(bounds[1] + bounds[3]) - 12 <= 0)
        {
            fits = true;
        }
        return fits;
    }

    public final void drawObject(Graphics g, int kind, Object target, int tick, int x, int y)
    {
        // Same reset as getFrameCount, so an unresolved object gives negative indices and
        // drawFrame draws nothing.
        codeMapper.code = -1;
        codeMapper.subCode = -1;
        codeMapper.resolve(kind, target);
        drawFrame(g, codeMapper.code, codeMapper.subCode, tick, x, y);
    }

    public final void drawFrame(Graphics g, int groupIndex, int sequenceIndex, int tick, int x, int y)
    {
        // Negative indices mean nothing was resolved, so nothing is drawn.
        if (groupIndex < 0 || sequenceIndex < 0)
        {
            return;
        }
        short flipMode = 0;
        try
        {
            // Only an empty group takes its linked group's frames and flip mode; a group with its
            // own sequences always draws unflipped.
            if (this.groupSequences[groupIndex].length == 0)
            {
                flipMode = this.groupLinks[groupIndex << 1];
                groupIndex = this.groupLinks[(groupIndex << 1) + 1];
            }
            int frameCount = this.getCount(groupIndex, sequenceIndex);
            // The tick wraps around the sequence: with 4 frames, tick 10 shows frame 2. A frame
            // count of 0 makes % throw, which the catch absorbs, so nothing is drawn.
            short partIdx = this.partIndices[this.groupSequences[groupIndex][sequenceIndex] + tick % frameCount];
            // End of this part's triples, worked out inline the same way getPartEnd does.
            int end = this.partRefs.length / 3;
            if (partIdx < this.partStart.length - 1)
            {
                end = this.partStart[partIdx + 1];
            }
            int srcIdx = this.partStart[partIdx];
            while (srcIdx < end)
            {
                short spriteIdx = this.partRefs[srcIdx * 3];
                int dstX = this.partRefs[srcIdx * 3 + 1] + x;
                int dstY = this.partRefs[srcIdx * 3 + 2] + y;
                short imageIdx = this.spriteData[spriteIdx * 5];
                short srcX = this.spriteData[spriteIdx * 5 + 1];
                short srcY = this.spriteData[spriteIdx * 5 + 2];
                short width = this.spriteData[spriteIdx * 5 + 3];
                short height = this.spriteData[spriteIdx * 5 + 4];
                // 1 mirrors horizontally, 2 vertically, 3 both
                switch (flipMode)
                {
                case 1:
                    // Mirrors the part about x: dx -4 and width 10 at x 100 span 96..106 unflipped
                    // and 94..104 flipped.
                    dstX = 0 - this.partRefs[srcIdx * 3 + 1] - width + x;
                    break;
                case 2:
                    // Same mirroring on the vertical axis, about y.
                    dstY = 0 - this.partRefs[srcIdx * 3 + 2] - height + y;
                    break;
                case 3:
                    dstX = 0 - this.partRefs[srcIdx * 3 + 1] - width + x;
                    dstY = 0 - this.partRefs[srcIdx * 3 + 2] - height + y;
                    break;
                }
                // The flip mode is passed on so the region can be drawn transformed to match the
                // mirrored position.
                DrawUtil.drawImageClipped(g, this.images[imageIdx], dstX, dstY, srcX, srcY, width, height, flipMode);
                srcIdx++;
            }
        }
        catch (Exception ex)
        {
        }
    }

    // Draws a frame mirrored horizontally, clipped to the current clip rectangle.
    public final void drawMirrored(Graphics g, int groupIndex, int sequenceIndex, int tick, int x, int y)
    {
        if (groupIndex < 0 || sequenceIndex < 0)
        {
            return;
        }
        try
        {
            // Takes the linked group's frames when the group is empty, but always mirrors
            // horizontally whatever the link's flip mode is.
            if (this.groupSequences[groupIndex].length == 0)
            {
                groupIndex = this.groupLinks[(groupIndex << 1) + 1];
            }
            // Same frame choice as drawFrame: the tick taken modulo the sequence's frame count.
            int frameCount = this.getCount(groupIndex, sequenceIndex);
            short partIdx = this.partIndices[this.groupSequences[groupIndex][sequenceIndex] + tick % frameCount];
            int end = this.partRefs.length / 3;
            if (partIdx < this.partStart.length - 1)
            {
                end = this.partStart[partIdx + 1];
            }
            int srcIdx = this.partStart[partIdx];
            while (srcIdx < end)
            {
                short spriteIdx = this.partRefs[srcIdx * 3];
                int dstX = this.partRefs[srcIdx * 3 + 1] + x;
                int dstY = this.partRefs[srcIdx * 3 + 2] + y;
                short imageIdx = this.spriteData[spriteIdx * 5];
                short srcX = this.spriteData[spriteIdx * 5 + 1];
                short srcY = this.spriteData[spriteIdx * 5 + 2];
                short width = this.spriteData[spriteIdx * 5 + 3];
                short height = this.spriteData[spriteIdx * 5 + 4];
                Image image = this.images[imageIdx];
                int tx = g.getClipX();
                int ty = g.getClipY();
                int tw = g.getClipWidth();
                int th = g.getClipHeight();
                int x1 = dstX;
                int y1 = dstY;
                int x2 = dstX + width;
                int y2 = dstY + height;
                // Draws only when the part rectangle overlaps the current clip rectangle.
                if (x1 + width > tx && x1 < tx + tw && y1 + height > ty && y1 < ty + th)
                {
                    // Intersects the part rectangle with the clip. Example: clip (0,0,240,320) and
                    // a part at x -5 with width 20 give a clip of x 0 and width 15.
                    if (x1 < tx)
                    {
                        x1 = tx;
                    }
                    if (y1 < ty)
                    {
                        y1 = ty;
                    }
                    // x2 and y2 change here from right and bottom edges into width and height,
                    // measured from the clamped corner.
                    x2 = x2 - x1;
                    y2 = y2 - y1;
                    if (x1 + x2 > tx + tw)
                    {
                        x2 = tx + tw - x1;
                    }
                    if (y1 + y2 > ty + th)
                    {
                        y2 = ty + th - y1;
                    }
                    // Narrows the clip to this part so the mirrored region cannot spill past its
                    // own rectangle; the original clip is restored right after.
                    g.setClip(x1, y1, x2, y2);
                    // Example: an image 64 wide with srcX 10 and width 16 reads the region
                    // starting at x 38.
                    int imageWidth = image.getWidth();
                    // The source x is mirrored within the image because TRANS_MIRROR flips the
                    // region horizontally; LEFT_TOP places the top-left corner at dstX, dstY.
                    g.drawRegion(image, imageWidth - srcX - width, srcY, width, height, Sprite.TRANS_MIRROR, dstX, dstY, XMain.LEFT_TOP);
                    // Restores the caller's clip so later parts and later drawing see it
                    // unchanged.
                    g.setClip(tx, ty, tw, th);
                }
                srcIdx++;
            }
        }
        catch (Exception e)
        {
            // Unlike drawFrame, failures here are printed rather than silently ignored.
            e.printStackTrace();
        }
    }

    private void tick()
    {
        // Does nothing unless an animation was started, so loads outside startAnimation or
        // startSlowAnimation run without repaints.
        if (this.animating)
        {
            this.loadStep++;
            // Reaching loadTotal ends the animation; this final step can still repaint below.
            if (this.loadStep == this.loadTotal)
            {
                this.animating = false;
                this.slowAnimation = false;
            }
            // With more than 10 steps, repaints only every loadTotal / 10 steps: loadTotal 25
            // repaints at steps 2, 4, 6 and so on. With 10 or fewer, every step repaints.
            if (this.loadTotal > 10 && this.loadStep % (this.loadTotal / 10) != 0)
            {
                return;
            }
            XMain.getInstance().repaintNow();
            try
            {
                // The pause after each repaint spaces out the loader frames; interruptions are
                // ignored.
                Thread.sleep(this.tickDelay);
            }
            catch (Throwable e)
            {
            }
        }
    }

    public final void startAnimation()
    {
        // Restarts progress; loadPending then sets loadTotal from 1 because slowAnimation is
        // false.
        this.loadStep = 0;
        this.animating = true;
        this.slowAnimation = false;
    }

    public final void startSlowAnimation(int ignored)
    {
        this.loadStep = 0;
        this.animating = true;
        // Presets 12 steps, which loadPending extends with the real count instead of resetting it.
        this.loadTotal = 12;
        this.slowAnimation = true;
    }
}
