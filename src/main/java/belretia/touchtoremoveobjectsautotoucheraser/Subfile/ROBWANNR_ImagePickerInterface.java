/*
 * Callbacks through which ROBWANNR_ImagePicker reports a saved camera picture or a failure.
 */
package belretia.touchtoremoveobjectsautotoucheraser.Subfile;

public interface ROBWANNR_ImagePickerInterface {

    void onErrorWhilePick(String message);

    void onPicturePicked(String path, String orientation, int picsource);

    void onStartPickFromCameraError(String message);
}
