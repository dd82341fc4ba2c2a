package com.welrerio.wifi.Device;

/**
 * The model of a Wi-Fi module, the part of its module id before the first "-" (for example
 * "AK001" for "AK001-ZJ2145"). Companion.fromModuleId reads it from a module id.
 */
public final class ModuleType {
    public static final Companion Companion = new Companion();

    private final String model;

    private ModuleType(String model) {
        this.model = model;
    }

    @Override
    public String toString() {
        return model;
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * An empty model for a null or empty module id.
         */
        public ModuleType fromModuleId(String moduleId) {
            if (moduleId == null) {
                return new ModuleType("");
            }
            int dash = moduleId.indexOf('-');
            return new ModuleType(dash < 0 ? moduleId : moduleId.substring(0, dash));
        }
    }
}
