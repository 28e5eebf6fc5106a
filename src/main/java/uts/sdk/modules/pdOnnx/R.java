package uts.sdk.modules.pdOnnx;

public final class R {
    private R() {
    }
}
