package hk.com.torsadex.appfanctrl_30w;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
