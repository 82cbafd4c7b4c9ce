// Stands in for the protocol library's key of vendor id and product id.
package org.calnevan.jbidibc.simulation.annotation;

import java.util.Objects;

public final class CalnevanVidPid {

    private final String vid;

    private final String pid;

    private CalnevanVidPid(String vid, String pid) {
        this.vid = vid;
        this.pid = pid;
    }

    public static CalnevanVidPid of(String vid, String pid) {
        return new CalnevanVidPid(vid, pid);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof CalnevanVidPid)) {
            return false;
        }
        CalnevanVidPid vidPid = (CalnevanVidPid) other;
        return vid.equals(vidPid.vid) && pid.equals(vidPid.pid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(vid, pid);
    }

    @Override
    public String toString() {
        return "vid=" + vid + ", pid=" + pid;
    }
}
