package belretia.touchtoremoveobjectsautotoucheraser.Subfile;

public class ROBWANNR_Glob {

    /**
     * The editing mode the main screen picked: 1 object remove, 2 quick remove.
     */
    public static int position;
}
