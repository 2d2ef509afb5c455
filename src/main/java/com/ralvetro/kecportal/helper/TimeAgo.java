/*
 * Turns a past timestamp in milliseconds into a coarse "time ago" label by testing the elapsed
 * time against a chain of ranges.
 */
package com.ralvetro.kecportal.helper;

public class TimeAgo {
    /**
     * Each branch has an exclusive lower bound and an inclusive upper bound, and each upper bound
     * is the next branch's lower bound. A timestamp in the future gives a negative difference and
     * so "Just now".
     */
    public static String timeAgo(long timeInMillis) {
        long now = System.currentTimeMillis();

        long timeDiff = now - timeInMillis;
        // E.g. 45 seconds (45000) is above 30000 and at most 120000, giving "1 Minutes ago"; 7
        // minutes (420000) gives "5 Minutes ago".
        if(timeDiff <= 30*1000) {
            return "Just now";
        }else if(timeDiff > 30*1000 && timeDiff <= 2*60*1000) {
            return "1 Minutes ago";
        }else if(timeDiff > 2*60*1000 && timeDiff <= 10*60*1000) {
            return "5 Minutes ago";
        }else if(timeDiff > 10*60*1000 && timeDiff <= 20*60*1000) {
            return "10 Minutes ago";
        }else if(timeDiff > 20*60*1000 && timeDiff <= 30*60*1000) {
            return "20 Minutes ago";
        }else if(timeDiff > 30*60*1000 && timeDiff <= 60*60*1000) {
            return "30 Minutes ago";
        }else if(timeDiff > 60*60*1000 && timeDiff <= 2*60*60*1000) {
            // E.g. 90 minutes (5400000) lies between 3600000 and 7200000, giving "1 Hour ago".
            return "1 Hour ago";
        } else if(timeDiff > 2*60*60*1000 && timeDiff <= 5*60*60*1000) {
            return "3 Hours ago";
        }else if(timeDiff > 5*60*60*1000 && timeDiff <= 10*60*60*1000) {
            return "5 Hours ago";
        }else if(timeDiff > 10*60*60*1000 && timeDiff <= 20*60*60*1000) {
            return "10 Hours ago";
        }else if(timeDiff > 20*60*60*1000 && timeDiff <= 1.728E8) {
            return "1 day ago";
        }else if(timeDiff > 1.728E8 && timeDiff <= 2.59200008E8) {
            return "2 days ago";
        }else if(timeDiff > 2.59200008E8 && timeDiff <= 3.456E8) {
            return "3 days ago";
        }else if(timeDiff > 3.456E8 && timeDiff <= 4.32E8) {
            return "4 days ago";
        }else if(timeDiff > 4.32E8 && timeDiff <= 5.184E8) {
            return "5 days ago";
        }else if(timeDiff > 5.184E8 && timeDiff <= 6.048E8) {
            return "6 days ago";
        }else if(timeDiff > 6.048E8 && timeDiff <= 6.912E8) {
            return "1 Week ago";
        }else if(timeDiff > 6.912E8 && timeDiff <= 1.296E9) {
            return "2 Weeks ago";
        }else if(timeDiff > 1.296E9 && timeDiff <= 1.901E9) {
            return "3 Weeks ago";
        }else if(timeDiff > 1.901E9 && timeDiff <= 2.765E9) {
            return "A Month ago";
        }else if(timeDiff > 2.765E9 && timeDiff <= 3.154E10) {
            return "Months ago";
        }else if(timeDiff > 3.154E10 && timeDiff <= 6.307E10) {
            return "A Year ago";
        }else if(timeDiff > 6.307E10) {
            return "Years ago";
        }
        return "";
    }
}
