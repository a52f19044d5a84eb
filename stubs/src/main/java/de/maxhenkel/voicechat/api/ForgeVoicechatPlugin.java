// Stand-in for de.maxhenkel.voicechat.api.ForgeVoicechatPlugin (Simple Voice Chat API, not the real one): called members only.
package de.maxhenkel.voicechat.api;

import java.lang.annotation.*;

// Marks a plugin class for the voice chat mod to find.
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ForgeVoicechatPlugin {
}
