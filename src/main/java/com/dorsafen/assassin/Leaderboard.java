/*
 * Holds one leaderboard row: player name, level, kills, experience, deaths and the database id
 * dbid, all as strings, with a getter for each. The two constructors take the numeric row id as
 * long or int and assign every field the same way. The numeric row id has no getter.
 */
package com.dorsafen.assassin;

public class Leaderboard
{
    private String name_;
    private String level_;
    private String kills_;
    private String death_;
    private String id_;
    private String exp_;
    private long id;

    public Leaderboard(long id, String name, String level, String kills, String exp, String death, String dbid)
    {
        name_ = name;
        level_ = level;
        kills_ = kills;
        this.id = id;
        exp_ = exp;
        death_ = death;
        id_ = dbid;
    }   
    
    public Leaderboard(int id, String name, String level, String kills, String exp, String death, String dbid)
    {
        name_ = name;
        level_ = level;
        kills_ = kills;
        this.id = id;
        exp_ = exp;
        death_ = death;
        id_ = dbid;
    }   
    
    public String getname_() { return name_; }
    public String getlevel_() { return level_; }
    public String getkills_() { return kills_; }
    public String getid_() { return id_; }
    public String getexp_() { return exp_; }
    public String getdeath_() { return death_; }
}
