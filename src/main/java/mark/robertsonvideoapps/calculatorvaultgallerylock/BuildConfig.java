package mark.robertsonvideoapps.calculatorvaultgallerylock;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
