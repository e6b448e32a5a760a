package com.garritia.game;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Plain stand-in for the ad plugin, exposed to JavaScript as "AdupAd". Ad services are not rebuilt
 * here and nothing in the project calls a method of it, so it has none; MainActivity registers it
 * only when its manifest switch is on.
 */
@CapacitorPlugin(name = "AdupAd")
public class AdupAdPlugin extends Plugin {
}
