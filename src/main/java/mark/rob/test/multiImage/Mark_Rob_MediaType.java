/*
 * Lists the three media kinds: video, photo and audio.
 */
package mark.rob.test.multiImage;

public enum Mark_Rob_MediaType {
	VIDEO, PHOTO, AUDIO
}
