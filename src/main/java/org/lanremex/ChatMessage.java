/*
 * This is a plain record of one stored message; only timestamp and status can change after it is
 * built. The three content predicates are exclusive and checked in order: type 1 first, then text,
 * then picture, then file. A message with empty text, path and url, and type not 1, matches none
 * of them.
 */
package org.lanremex;

/**
 * 一条聊天消息（消息表的一行）。from/to 即表中的 localContact/remoteContact 列：发出的消息 from 是本机账号。
 * type 为 1 时是阅后即焚文字，否则按内容区分：有文字为文字消息，有本地路径（或地址在 picture 目录下）为图片，只有地址为文件。
 */
public class ChatMessage {

	/**
	 * This is the only type value the class tests; every other value falls to the content checks.
	 */
	private static final int TYPE_DELETE_AFTER_READ = 1;

	private String from;
	private String to;
	private int id;
	private String message;
	private String path;
	private String url;
	/**
	 * Kept as a String; received messages store the epoch milliseconds in decimal.
	 */
	private String timestamp;
	private boolean isRead;
	/** 0 发送失败，1 已送达，2 正在发送 */
	private int status;
	private int type;

	/** reserved: 调用处总是传 false，不读取。 */
	public ChatMessage(String from, String to, int id, String message, String path, String url,
			String timestamp, boolean reserved, boolean isRead, int status, int type) {
		this.from = from;
		this.to = to;
		this.id = id;
		this.message = message;
		this.path = path;
		this.url = url;
		this.timestamp = timestamp;
		this.isRead = isRead;
		this.status = status;
		this.type = type;
	}

	/**
	 * true maps to 1 (delivered) and false to 0 (failed), so this overload never yields 2
	 * (sending).
	 */
	public ChatMessage(String from, String to, int id, String message, String path, String url,
			String timestamp, boolean reserved, boolean isRead, boolean sendSucceed, int type) {
		this(from, to, id, message, path, url, timestamp, reserved, isRead, sendSucceed ? 1 : 0, type);
	}

	public String getFrom() {
		return from;
	}

	public String getTo() {
		return to;
	}

	public int getId() {
		return id;
	}

	public String getMessage() {
		return message;
	}

	public String getPath() {
		return path;
	}

	public String getUrl() {
		return url;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public boolean getIsRead() {
		return isRead;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public boolean isDeleteAfterReadTextType() {
		return type == TYPE_DELETE_AFTER_READ;
	}

	public boolean isTextType() {
		return !isDeleteAfterReadTextType() && !StringUtils.isTextEmpty(message);
	}

	/**
	 * A picture needs either a local path or a url containing "/picture/". For example, empty text
	 * with url ".../picture/a.jpg" and no path is still a picture.
	 */
	public boolean isPictureType() {
		return !isDeleteAfterReadTextType() && StringUtils.isTextEmpty(message)
				&& (!StringUtils.isTextEmpty(path) || (url != null && url.contains("/picture/")));
	}

	/**
	 * The not-a-picture test makes a url outside /picture/ with no local path count as a file.
	 */
	public boolean isFileType() {
		return !isDeleteAfterReadTextType() && StringUtils.isTextEmpty(message) && !isPictureType()
				&& !StringUtils.isTextEmpty(url);
	}
}
