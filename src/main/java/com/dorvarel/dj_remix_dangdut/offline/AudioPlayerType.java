/*
 * Only one constant, STREAM, so every use of the type has a single case.
 */
package com.dorvarel.dj_remix_dangdut.offline;

/**
 * The kinds of audio player; this app has the streaming one.
 */
public enum AudioPlayerType {
	STREAM
}
