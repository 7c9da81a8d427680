/*
 * Stand-in for the platform's SdkPublic annotation, which marks a class as public SDK surface.
 */
package kd.sdk.annotation;

public @interface SdkPublic {
}
