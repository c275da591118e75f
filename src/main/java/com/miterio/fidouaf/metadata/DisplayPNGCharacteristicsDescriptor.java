package com.miterio.fidouaf.metadata;

/**
 * A PNG display characteristics entry of the metadata statement; no authenticator here declares
 * one.
 */
public class DisplayPNGCharacteristicsDescriptor {
}
