package com.weldalin.apexcore.cortex.dashboard.handlers;

/** Serves the Tactical Playbook Studio page ({@code /studio/} in the jar) under /studio/. */
public class StudioStaticFileHandler extends StaticFileHandler {
    public StudioStaticFileHandler() {
        super("/studio/", "/studio/");
    }
}
