package com.torrerio.ibase.shiroext.reflection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.Subject;

/**
 * Checks a permission string against a subject. A part that lists several values ({@code objects:1,2:view}) asks for
 * each of them, so the subject must hold a permission for every combination ({@code objects:1:view} and
 * {@code objects:2:view}), whether by one permission or by several.
 */
public final class SubjectPermissions {

    private static final String PART_DIVIDER = ":";
    private static final String SUBPART_DIVIDER = ",";

    private SubjectPermissions() {
    }

    public static boolean isAuthenticated(Subject subject) {
        // A null subject, or one with no principals, counts as unauthenticated.
        PrincipalCollection principals = subject == null ? null : subject.getPrincipals();
        return principals != null && !principals.isEmpty();
    }

    public static boolean isPermitted(Subject subject, String permission) {
        List<String> permissions = expand(permission);
        // A blank permission denies access rather than permitting everything.
        if (permissions.isEmpty()) {
            return false;
        }
        try {
            return subject.isPermittedAll(permissions.toArray(new String[permissions.size()]));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * "a:1,2:x,y" expands to a:1:x, a:1:y, a:2:x and a:2:y; the size is the product of the subpart
     * counts.
     */
    static List<String> expand(String permission) {
        if (permission == null || permission.trim().isEmpty()) {
            return Collections.emptyList();
        }
        List<String> result = Collections.singletonList("");
        String[] parts = permission.trim().split(PART_DIVIDER);
        for (int i = 0; i < parts.length; i++) {
            String[] subparts = parts[i].split(SUBPART_DIVIDER);
            // A part made only of commas splits into nothing, and the whole permission is then
            // rejected.
            if (subparts.length == 0) {
                return Collections.emptyList();
            }
            List<String> next = new ArrayList<>(result.size() * subparts.length);
            for (String prefix : result) {
                for (String subpart : subparts) {
                    // The first part starts each entry and later parts follow a ":". Trimming
                    // makes "1, 2" match 1 and 2.
                    next.add(i == 0 ? subpart.trim() : prefix + PART_DIVIDER + subpart.trim());
                }
            }
            result = next;
        }
        return result;
    }
}
