package cail.emulator.tandem6530;

import cail.emulator.EmulCharA;

/**
 * A 6530 cell: video attribute (0..31), data and extended attribute as sent, and the marks
 * (0x02 starts a field, 0x01 carries the video attribute).
 */
public class EmulChar6530 extends EmulCharA {
	private byte m_nVideo = 0;
	private byte m_nData = 0;
	private byte m_nExt = 0;
	private byte m_nMark = 0;

	public byte getVideoAttribute() {
		return m_nVideo;
	}
	public void setVideoAttribute(byte nVideo) {
		m_nVideo = nVideo;
	}
	public byte getDataAttribute() {
		return m_nData;
	}
	public void setDataAttribute(byte nData) {
		m_nData = nData;
	}
	public byte getExtAttribute() {
		return m_nExt;
	}
	public void setExtAttribute(byte nExt) {
		m_nExt = nExt;
	}
	public byte getMarkAttribute() {
		return m_nMark;
	}
	public void setMarkAttribute(byte nMark) {
		m_nMark = nMark;
	}
}
