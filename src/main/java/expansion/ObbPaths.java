package expansion;

/** Where Android keeps an app's expansion (OBB) files, below the external storage root. */
public final class ObbPaths {

    public static final String BASE_DIR = "/Android/obb/";

    private ObbPaths() {
    }
}
