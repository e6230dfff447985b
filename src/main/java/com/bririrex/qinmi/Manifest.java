package com.bririrex.qinmi;

public final class Manifest {
    public static final class permission {
        /**
         * Permission name required by the Getui push service.
         */
        public static final String qinmi=
"getui.permission.GetuiService.com.bririrex.qinmi";
    }
}
