package pl.aldelin.soga.sogaphone;

public final class BuildConfig {
}
