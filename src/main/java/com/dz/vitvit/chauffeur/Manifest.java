/*
 * Exposes the job-service binding permission name as a nested constant.
 */
package com.dz.vitvit.chauffeur;

public final class Manifest {

    public static final class permission {
        public static final String BIND_JOB_SERVICE = "android.permission.BIND_JOB_SERVICE";
    }

}
