/*
 * Holds a fixed table of symbol versions, each pairing a module width and height with two offsets
 * and an error-correction block layout. The constructor derives the total codeword count from that
 * layout, so each entry carries its capacity with it. forDimensions finds an entry by matching
 * exact width and height against the table. The nested EcBlocks and EcBlockGroup types only carry
 * the per-block counts the constructor sums.
 */
package codes.version;

import com.google.zxing.FormatException;

public final class CodeVersion {

  /**
   * Built once when the class is initialised. Index equals versionNumber minus one, and
   * forDimensions scans in this order.
   */
  public static final CodeVersion[] VERSIONS = buildVersions();

  public final int versionNumber;
  public final int width;
  public final int height;
  /**
   * Stored as given. In the square entries it equals sizeOffset, while in the rectangular entries
   * 25 to 30 the two differ, for example 6 and 16 for an 8 by 18 symbol.
   */
  public final int alignmentOffset;
  public final int sizeOffset;
  public final EcBlocks ecBlocks;
  /**
   * Sum over all groups of count times (data codewords plus EC codewords per block). Version 1
   * gives 1 × (3 + 5) = 8, and version 24 gives 8 × (156 + 62) + 2 × (155 + 62) = 1744 + 434 =
   * 2178.
   */
  public final int totalCodewords;

  public CodeVersion(int versionNumber, int width, int height, int alignmentOffset, int sizeOffset, EcBlocks ecBlocks) {
    this.versionNumber = versionNumber;
    this.width = width;
    this.height = height;
    this.alignmentOffset = alignmentOffset;
    this.sizeOffset = sizeOffset;
    this.ecBlocks = ecBlocks;
    int total = 0;
    // One EC count applies to every block in every group, so each block adds the same number of EC
    // codewords whatever its data size.
    int ecCodewordsPerBlock = ecBlocks.getEcCodewordsPerBlock();
    EcBlockGroup[] ecBlockGroups = ecBlocks.getBlocks();
    for (EcBlockGroup ecBlockGroup : ecBlockGroups) {
      total += ecBlockGroup.getCount() * (ecBlockGroup.getDataCodewords() + ecCodewordsPerBlock);
    }
    this.totalCodewords = total;
  }

  public static CodeVersion[] buildVersions() {
        // Entries 1 to 24 are square and 25 to 30 are rectangular, with width always smaller than
        // height. Only version 24 uses two block groups, whose blocks differ by one data codeword.
        return new CodeVersion[]{
            new CodeVersion(1, 10, 10, 8, 8,
                             new EcBlocks(5, new EcBlockGroup(1, 3))),
            new CodeVersion(2, 12, 12, 10, 10,
                             new EcBlocks(7, new EcBlockGroup(1, 5))),
            new CodeVersion(3, 14, 14, 12, 12,
                             new EcBlocks(10, new EcBlockGroup(1, 8))),
            new CodeVersion(4, 16, 16, 14, 14,
                             new EcBlocks(12, new EcBlockGroup(1, 12))),
            new CodeVersion(5, 18, 18, 16, 16,
                             new EcBlocks(14, new EcBlockGroup(1, 18))),
            new CodeVersion(6, 20, 20, 18, 18,
                             new EcBlocks(18, new EcBlockGroup(1, 22))),
            new CodeVersion(7, 22, 22, 20, 20,
                             new EcBlocks(20, new EcBlockGroup(1, 30))),
            new CodeVersion(8, 24, 24, 22, 22,
                             new EcBlocks(24, new EcBlockGroup(1, 36))),
            new CodeVersion(9, 26, 26, 24, 24,
                             new EcBlocks(28, new EcBlockGroup(1, 44))),
            new CodeVersion(10, 32, 32, 14, 14,
                             new EcBlocks(36, new EcBlockGroup(1, 62))),
            new CodeVersion(11, 36, 36, 16, 16,
                             new EcBlocks(42, new EcBlockGroup(1, 86))),
            new CodeVersion(12, 40, 40, 18, 18,
                             new EcBlocks(48, new EcBlockGroup(1, 114))),
            new CodeVersion(13, 44, 44, 20, 20,
                             new EcBlocks(56, new EcBlockGroup(1, 144))),
            new CodeVersion(14, 48, 48, 22, 22,
                             new EcBlocks(68, new EcBlockGroup(1, 174))),
            new CodeVersion(15, 52, 52, 24, 24,
                             new EcBlocks(42, new EcBlockGroup(2, 102))),
            new CodeVersion(16, 64, 64, 14, 14,
                             new EcBlocks(56, new EcBlockGroup(2, 140))),
            new CodeVersion(17, 72, 72, 16, 16,
                             new EcBlocks(36, new EcBlockGroup(4, 92))),
            new CodeVersion(18, 80, 80, 18, 18,
                             new EcBlocks(48, new EcBlockGroup(4, 114))),
            new CodeVersion(19, 88, 88, 20, 20,
                             new EcBlocks(56, new EcBlockGroup(4, 144))),
            new CodeVersion(20, 96, 96, 22, 22,
                             new EcBlocks(68, new EcBlockGroup(4, 174))),
            new CodeVersion(21, 104, 104, 24, 24,
                             new EcBlocks(56, new EcBlockGroup(6, 136))),
            new CodeVersion(22, 120, 120, 18, 18,
                             new EcBlocks(68, new EcBlockGroup(6, 175))),
            new CodeVersion(23, 132, 132, 20, 20,
                             new EcBlocks(62, new EcBlockGroup(8, 163))),
            new CodeVersion(24, 144, 144, 22, 22,
                             new EcBlocks(62, new EcBlockGroup(8, 156),
                                          new EcBlockGroup(2, 155))),
            new CodeVersion(25, 8, 18, 6, 16,
                             new EcBlocks(7, new EcBlockGroup(1, 5))),
            new CodeVersion(26, 8, 32, 6, 14,
                             new EcBlocks(11, new EcBlockGroup(1, 10))),
            new CodeVersion(27, 12, 26, 10, 24,
                             new EcBlocks(14, new EcBlockGroup(1, 16))),
            new CodeVersion(28, 12, 36, 10, 16,
                             new EcBlocks(18, new EcBlockGroup(1, 22))),
            new CodeVersion(29, 16, 36, 14, 16,
                             new EcBlocks(24, new EcBlockGroup(1, 32))),
            new CodeVersion(30, 16, 48, 14, 22,
                             new EcBlocks(28, new EcBlockGroup(1, 49))),
        };
    }

  /**
   * Finds the version with the given dimensions; odd or unknown sizes are rejected.
   */
  public static CodeVersion forDimensions(int width, int height) throws FormatException {
        // Check for odd dimensions
        if ((width & 0x01) != 0 || (height & 0x01) != 0) {
            // Any odd width or height fails here, before the table is searched, because the
            // low-bit test rejects it. An 11 by 11 request never reaches the loop.
            throw FormatException.getFormatInstance();
        }
        for (CodeVersion version : VERSIONS) {
            // Both sizes must match in order. A request of 8 by 18 finds version 25, but 18 by 8
            // matches no entry.
            if (version.width == width && version.height == height) {
                return version;
            }
        }

        // Reached for even sizes that are not in the table, such as 30 by 30, so callers get the
        // same exception as for odd sizes.
        throw FormatException.getFormatInstance();
    }
  
  
  public int getSizeOffset() {
        return sizeOffset;
    }
   
  public int getAlignmentOffset() {
        return alignmentOffset;
    }

  public EcBlocks getEcBlocks(){
      return ecBlocks;
  }
  
    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public int getTotalCodewords() {
        return totalCodewords;
    }

    public int getVersionNumber() {
        return versionNumber;
    }

    @Override
    public String toString() {
        // Only the number is printed, so 8 by 18 shows as "25" with no size information.
        return String.valueOf(versionNumber);
    }
  
/**
 * EC Block info
 */
  public static final class EcBlockGroup {

    /**
     * Number of blocks in this group. Every one of them carries dataCodewords data codewords.
     */
    public final int count;
    public final int dataCodewords;

    public EcBlockGroup(int count, int dataCodewords) {
      this.count = count;
      this.dataCodewords = dataCodewords;
    }

    public int getCount() {
      return count;
    }

    public int getDataCodewords() {
      return dataCodewords;
    }    
         
  }

  /**
   * Only one or two groups can be given, through the two constructors. All the blocks share
   * ecCodewordsPerBlock.
   */
  public static final class EcBlocks {
    public final int ecCodewordsPerBlock;
    public final EcBlockGroup[] blocks;

    public EcBlocks(int ecCodewordsPerBlock, EcBlockGroup ecBlockGroup) {
      this.ecCodewordsPerBlock = ecCodewordsPerBlock;
      this.blocks = new EcBlockGroup[]{ ecBlockGroup };
    }

    public EcBlocks(int ecCodewordsPerBlock, EcBlockGroup ecBlockGroup1, EcBlockGroup ecBlockGroup2) {
      this.ecCodewordsPerBlock = ecCodewordsPerBlock;
      this.blocks = new EcBlockGroup[]{ ecBlockGroup1, ecBlockGroup2 };
    }
    
    public EcBlockGroup[] getBlocks() {
      // Returns the stored array itself, so changing its elements changes this layout for every
      // holder.
      return blocks;
    }
    
    public int getEcCodewordsPerBlock() {
      return ecCodewordsPerBlock;
    }
  }

}
