/*
 * Holds eleven fixed arrays of Android attribute resource IDs as public static constants with no
 * behaviour of their own. Every array is in ascending numeric order, which Android's
 * styled-attribute lookup requires of the arrays it is given. A new ID must therefore be inserted
 * in order rather than appended.
 */
package resource.ids;

/**
 * 属性ID（R.attr）
 */
public abstract class AttrIds {

    public static final int[] attrIdsA = new int[]{
            0x010101ef, 0x010101f0, 0x010101f1, 0x7f030078, 0x7f03013c, 0x7f03013d
    };

    public static final int[] attrIdsB = new int[]{
            0x010101f2, 0x010101f3, 0x010101f4, 0x010101f5, 0x010101f6, 0x010101f7,
            0x7f030071, 0x7f030072, 0x7f030073, 0x7f030077, 0x7f0300e6, 0x7f0300f8
    };

    public static final int[] attrIdsC = new int[]{
            0x7f030181
    };

    /**
     * attrIdsE repeats the first four IDs of attrIdsD, and attrIdsC holds its last one. Each array
     * is separate, so editing one does not change the others.
     */
    public static final int[] attrIdsD = new int[]{
            0x010100b2, 0x010101f8, 0x7f030092, 0x7f030093, 0x7f030181
    };

    public static final int[] attrIdsE = new int[]{
            0x010100b2, 0x010101f8, 0x7f030092, 0x7f030093
    };

    public static final int[] attrIdsF = new int[]{
            0x01010002, 0x0101000d, 0x0101000e, 0x010100f2, 0x010101e1, 0x010101e6,
            0x010101e8, 0x010101e9, 0x010101ea, 0x010101eb, 0x010101ec, 0x010101ed,
            0x010101ee, 0x010102e3, 0x0101055c, 0x01010561, 0x7f03002b, 0x7f03002d,
            0x7f03006e, 0x7f03006f, 0x7f030090, 0x7f030091, 0x7f0300ab, 0x7f0300b2,
            0x7f0300b3, 0x7f0300bc, 0x7f0300be, 0x7f0300c0, 0x7f0300e9, 0x7f0300f3,
            0x7f030117, 0x7f03011b, 0x7f030122, 0x7f03013b, 0x7f03015d, 0x7f030184
    };

    public static final int[] attrIdsG = new int[]{
            0x010101e7, 0x7f0300ba, 0x7f0300ea
    };

    public static final int[] attrIdsH = new int[]{
            0x0101011f, 0x01010120, 0x7f0300dd, 0x7f0300de
    };

    public static final int[] attrIdsI = new int[]{
            0x010100f2, 0x01010136, 0x7f030026, 0x7f0300e1, 0x7f030114, 0x7f03011e, 0x7f030180
    };

    /**
     * attrIdsJ and attrIdsK list the same ten IDs, and every ID in attrIdsA also appears in them.
     */
    public static final int[] attrIdsJ = new int[]{
            0x010101ef, 0x010101f0, 0x010101f1, 0x0101036b, 0x0101036c, 0x7f030078,
            0x7f03013c, 0x7f03013d, 0x7f030144, 0x7f030145
    };

    public static final int[] attrIdsK = new int[]{
            0x010101ef, 0x010101f0, 0x010101f1, 0x0101036b, 0x0101036c, 0x7f030078,
            0x7f03013c, 0x7f03013d, 0x7f030144, 0x7f030145
    };
}
