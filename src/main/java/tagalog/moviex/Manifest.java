/*
 * Holds the name of one app-defined permission as a string constant.
 */
package tagalog.moviex;

public final class Manifest {
    public static final class permission {

        public static final String DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION
                = "tagalog.moviex.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
    }
}
