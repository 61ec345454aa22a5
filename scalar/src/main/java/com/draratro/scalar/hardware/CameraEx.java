package com.draratro.scalar.hardware;

/**
 * The camera that a CameraSequence runs on. The sequence only keeps it and hands it to native
 * setup.
 */
public class CameraEx {
}
