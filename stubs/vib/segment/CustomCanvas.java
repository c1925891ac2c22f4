/*
 * Stand-in for the canvas type of the 3D segmentation library, which no package registry serves:
 * FNTDdisplay only declares a field of this type.
 */
package vib.segment;

public class CustomCanvas {
}
