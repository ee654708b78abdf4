/*
 * Holds one message row: timestamp, sender, subject, read flag and database id, all as strings,
 * with a getter for each. The two constructors take the numeric row id as long or int and assign
 * every field the same way. The numeric row id has no getter.
 */
package com.dorsafen.assassin;

public class Message
{
    private String timestamp_;
    private String sender_;
    private String subject_;
    private String id_;
    private String read_;
    private long id;

    public Message(long id, String timestamp, String sender, String subject, String read, String dbid)
    {
    	timestamp_ = timestamp;
    	sender_ = sender;
        subject_ = subject;
        this.id = id;
        read_ = read;
        id_ = dbid;
    }   
    
    public Message(int id, String timestamp, String sender, String subject, String read, String dbid)
    {
    	timestamp_ = timestamp;
    	sender_ = sender;
        subject_ = subject;
        this.id = id;
        read_ = read;
        id_ = dbid;
    }    
    
    public String gettimestamp_() { return timestamp_; }
    public String getsender_() { return sender_; }
    public String getsubject_() { return subject_; }
    public String getid_() { return id_; }
    public String getread_() { return read_; }
}
