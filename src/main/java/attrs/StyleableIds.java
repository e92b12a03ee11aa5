/*
 * Holds fixed tables of integer ids as public static arrays of data only; the abstract class has
 * no methods and is used through its name. Each array lists its ids in strictly ascending order
 * with no repeats. Any consumer that reads these tables by position depends on that order, so
 * inserting or removing one id shifts every later index. Several ids appear in more than one
 * table, each time at its own position.
 */
package attrs;

public abstract class StyleableIds {
    /**
     * 29 entries in rising order; for example 2130903599 sits at index 13, and adding an id before
     * it would move it to index 14.
     */
    public static final int[] attrsMainGroup = {
            2130903116, 2130903123, 2130903124, 2130903363, 2130903364, 2130903365, 2130903366,
            2130903367, 2130903368, 2130903409, 2130903432, 2130903433, 2130903465, 2130903599, 2130903607, 2130903613,
            2130903614, 2130903618, 2130903637, 2130903660, 2130903786, 2130903919, 2130903976, 2130903984, 2130903985,
            2130904115, 2130904119, 2130904257, 2130904271
    };
    /**
     * Single-entry tables such as this one give their only id index 0.
     */
    public static final int[] attrsWindowBackground = {
            16842931
    };
    public static final int[] attrsWindowFlags = {
            16843071
    };
    /**
     * Shares its first two ids, 2130903116 and 2130903123, with attrsMainGroup, but the two arrays
     * are separate objects, so editing one leaves the other as it is.
     */
    public static final int[] attrsColorGroupA = {
            2130903116, 2130903123, 2130903278, 2130903599, 2130904119, 2130904271
    };
    /**
     * The one id below 2130000000 leads, followed by the larger ids in rising order, the same
     * layout every mixed table here uses.
     */
    public static final int[] attrsPreferenceA = {
            16842994, 2130903191, 2130903194, 2130903775, 2130903776, 2130903914, 2130904053,
            2130904061
    };
    public static final int[] attrsTextPreference = {
            16843033, 2130904083, 2130904254, 2130904255
    };
    public static final int[] attrsPopupBackground = {
            16843074, 2130904248, 2130904249, 2130904250
    };
    /**
     * Holds only ids below 2130000000; its first id, 16842804, also opens attrsPreferenceFragment.
     */
    public static final int[] attrsGradientDrawable = {
            16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667
    };
    public static final int[] attrsPreferenceFragment = {
            16842804, 2130903109, 2130903110, 2130903111, 2130903112, 2130903113, 2130903445,
            2130903446, 2130903447, 2130903448, 2130903450, 2130903451, 2130903452, 2130903453, 2130903469, 2130903529,
            2130903565, 2130903574, 2130903688, 2130903768, 2130904163, 2130904218
    };
    /**
     * The largest table; its ascending run has gaps, such as 2130903055 jumping to 2130903057, so
     * a position cannot be computed from a value and must be looked up.
     */
    public static final int[] attrsLayoutParamsAll = {
            16842839, 16842926, 2130903043, 2130903044, 2130903045, 2130903046, 2130903047,
            2130903048, 2130903049, 2130903050, 2130903051, 2130903052, 2130903053, 2130903054, 2130903055, 2130903057,
            2130903058, 2130903059, 2130903060, 2130903061, 2130903062, 2130903063, 2130903064, 2130903065, 2130903066,
            2130903067, 2130903068, 2130903069, 2130903070, 2130903071, 2130903072, 2130903073, 2130903074, 2130903075,
            2130903081, 2130903084, 2130903085, 2130903086, 2130903087, 2130903107, 2130903164, 2130903183, 2130903184,
            2130903185, 2130903186, 2130903187, 2130903196, 2130903197, 2130903224, 2130903235, 2130903291, 2130903292,
            2130903293, 2130903295, 2130903296, 2130903297, 2130903298, 2130903323, 2130903325, 2130903347, 2130903378,
            2130903429, 2130903430, 2130903431, 2130903435, 2130903440, 2130903458, 2130903459, 2130903462, 2130903463,
            2130903464, 2130903613, 2130903631, 2130903771, 2130903772, 2130903773, 2130903774, 2130903777, 2130903778,
            2130903779, 2130903780, 2130903781, 2130903782, 2130903783, 2130903784, 2130903785, 2130903947, 2130903948,
            2130903949, 2130903975, 2130903977, 2130903992, 2130903994, 2130903995, 2130903996, 2130904023, 2130904026,
            2130904027, 2130904028, 2130904071, 2130904072, 2130904127, 2130904186, 2130904188, 2130904189, 2130904190,
            2130904192, 2130904193, 2130904194, 2130904195, 2130904206, 2130904207, 2130904274, 2130904275, 2130904277,
            2130904278, 2130904317, 2130904331, 2130904332, 2130904333, 2130904334, 2130904335, 2130904336, 2130904337,
            2130904338, 2130904339, 2130904340
    };
    /**
     * Kept apart from attrsLayoutParamsAll even though its one value, 2130903088, would fall
     * between that table's entries 2130903087 and 2130903107.
     */
    public static final int[] attrsSingleExtra = {
            2130903088
    };

    /**
     * This table and attrsVerticalPadding have the same shape: four ids, one small id followed by
     * three larger ones.
     */
    public static final int[] attrsHorizontalPadding = {
            16843016, 2130903221, 2130903222, 2130903223
    };
    public static final int[] attrsVerticalPadding = {
            16843015, 2130903188, 2130903198, 2130903199
    };
    public static final int[] attrsMarginGroup = {
            16842927, 16842948, 16843046, 16843047, 16843048, 2130903433, 2130903438, 2130903851,
            2130904048
    };
    public static final int[] attrsScrollBarStyle = {
            16843436, 16843437
    };
    public static final int[] attrsTextStyle = {
            16842766, 16842960, 16843156, 16843230, 16843231, 16843232
    };
    /**
     * Overlaps attrsTextStyle in five ids (16842766, 16842960, 16843156, 16843230 and 16843231) at
     * different positions, so an index valid for one table does not carry over to the other.
     */
    public static final int[] attrsTextAppearance = {
            16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233,
            16843234, 16843235, 16843236, 16843237, 16843375, 2130903056, 2130903076, 2130903078, 2130903090,
            2130903362, 2130903624, 2130903625, 2130903927, 2130904046, 2130904280
    };
    public static final int[] attrsPopupMenu = {
            16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130903981,
            2130904109
    };
    public static final int[] attrsSwitchStyle = {
            16843126, 16843465, 2130903936
    };
    public static final int[] attrsToolbarStyle = {
            2130903938, 2130903945
    };
    public static final int[] attrsViewGroupPadding = {
            16842930, 16843126, 16843131, 16843362, 2130903976
    };
    public static final int[] attrsCompoundButton = {
            16843044, 16843045, 16843074, 2130904052, 2130904077, 2130904125, 2130904126,
            2130904128, 2130904240, 2130904241, 2130904242, 2130904285, 2130904297, 2130904298
    };
    /**
     * Its last four ids, 2130903565, 2130903574, 2130904163 and 2130904218, also appear in
     * attrsPreferenceFragment in the same order.
     */
    public static final int[] attrsWidgetStyle = {
            16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106,
            16843107, 16843108, 16843692, 16844165, 2130903565, 2130903574, 2130904163, 2130904218
    };
    /**
     * Contains the run 2130903363 to 2130903368 that also appears in attrsMainGroup.
     */
    public static final int[] attrsActionBarStyle = {
            16842927, 16843072, 2130903189, 2130903279, 2130903280, 2130903363, 2130903364,
            2130903365, 2130903366, 2130903367, 2130903368, 2130903786, 2130903788, 2130903843, 2130903852, 2130903916,
            2130903917, 2130903976, 2130904115, 2130904117, 2130904118, 2130904257, 2130904261, 2130904262, 2130904263,
            2130904264, 2130904265, 2130904266, 2130904268, 2130904269
    };
    public static final int[] attrsSpinnerStyle = {
            16842752, 16842970, 2130903940, 2130903943, 2130904228
    };
    public static final int[] attrsCheckStyle = {
            16842964, 2130903125, 2130903126
    };
    /**
     * Three ids; 16842960 also appears in attrsTextStyle and attrsTextAppearance.
     */
    public static final int[] attrsLinearStyle = {
            16842960, 16842994, 16842995
    };
}
