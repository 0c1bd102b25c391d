/*
 * Holds a project's id and name; two projects are equal when their ids are equal, whatever their
 * names.
 */
package com.renvorio.doforms.android.data;

public class Project {
    public String projectID;
    public String projectName;

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Project) {
            Project other = (Project) obj;
            return other.projectID.equals(projectID);
        }
        return false;
    }
}
