package com.tencent.klevin.ads.ad;

/**
 * An image of an image ad's creative. Video ads have none.
 */
public class NativeImage {
}
