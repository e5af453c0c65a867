// Stand-in for the platform: how an org tree is built (hidden parents filled in up to the view root).
package kd.bos.org.model;

public enum OrgTreeBuildType {
    FILL_HIDDEN_PARENT_ALL
}
