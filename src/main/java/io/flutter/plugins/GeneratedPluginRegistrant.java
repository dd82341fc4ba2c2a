/*
 * Adds one audio player plugin and then one microphone plugin to the plugin registry of the
 * Flutter engine passed to registerWith.
 */
package io.flutter.plugins;

import androidx.annotation.NonNull;

import com.welrerio.welrerio_audio_player.WelrerioAudioPlayerPlugin;
import com.welrerio.welrerio_microphone.WelrerioMicrophonePlugin;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the plugin packages that the Flutter module depends on.
 */
public final class GeneratedPluginRegistrant {

    public static void registerWith(@NonNull FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new WelrerioAudioPlayerPlugin());
        flutterEngine.getPlugins().add(new WelrerioMicrophonePlugin());
    }
}
