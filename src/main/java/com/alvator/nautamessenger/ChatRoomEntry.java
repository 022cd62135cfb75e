package com.alvator.nautamessenger;

/**
 * One message of a conversation (a row of the CHATS table) plus the state of its attachment
 * download.
 */
public class ChatRoomEntry {
    public long entry_id;
    public boolean mine;
    /**
     * The text, the server's file name of an attachment, or its local path once downloaded.
     */
    public String body;
    public String timestamp;
    /**
     * "text", "image", "audio" or "video".
     */
    public String type;
    public boolean upOrDownloaded;
    public Long fileSize;
    public long messageId;
    public String partid;
    /**
     * Sent (own messages) or read (incoming ones); null when there is no status to show.
     */
    public Boolean sentOrRead;

    boolean isDownloading;
    int progress;
    DownloadStatusListener downloadListener;
}
