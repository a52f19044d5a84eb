// Stand-in for de.maxhenkel.voicechat.api.events.Event (Simple Voice Chat API, not the real one): called members only.
package de.maxhenkel.voicechat.api.events;

public interface Event {
}
