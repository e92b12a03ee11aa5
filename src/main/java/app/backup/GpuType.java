package app.backup;

/**
 * The texture compression family of the device's GPU, detected from the GL extensions. NONE means
 * not detected yet.
 */
public enum GpuType {
    NONE,
    DXT,
    PVR,
    ETC
}
