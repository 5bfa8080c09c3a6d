package kd.sdk.annotation;

/**
 * Stand-in for the platform's SDK marker annotation of the same name; it carries no behaviour.
 */
public @interface SdkDeprecated {
}
