// Stand-in for de.maxhenkel.voicechat.api.VoicechatApi (Simple Voice Chat API, not the real one): called members only.
package de.maxhenkel.voicechat.api;

public interface VoicechatApi {
}
