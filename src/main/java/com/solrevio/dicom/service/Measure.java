/*
 * Keeps fetal measurements grouped by fetus id. Each setter on the collection finds or creates
 * that fetus's entry and stores one value/unit pair in it. Entries stay in the order in which
 * their ids were first seen, and one id maps to a single entry. Measurements that were never set
 * stay null, and toString prints them as "null".
 */
package com.solrevio.dicom.service;

import java.util.ArrayList;

public class Measure {
    static final String MEASURE_FETUS_ID = "11951-1";
    static final String MEASURE_WEIGHT = "11727-5";
    static final String MEASURE_HEAD_CIR = "11984-2";
    static final String MEASURE_FEMUR_LEN = "11963-6";

    static class MeasureFetusCollection extends ArrayList<MeasureFetus> {
        private static final long serialVersionUID = -8812871735705249672L;

        // Returns the entry for the given fetus, creating and adding it when absent.
        private MeasureFetus getMeasureFetusInstance(String fetusId) {
            // This is a linear scan in insertion order, so the lookup cost grows with the number
            // of fetuses.
            for (MeasureFetus mf : this) {
                if (mf.fetusId.equals(fetusId)) {
                    return mf;
                }
            }
            MeasureFetus mf = new MeasureFetus(fetusId);
            add(mf);
            return mf;
        }

        /**
         * Each setter overwrites any earlier value of that one measurement and leaves the other
         * two untouched.
         */
        public void setWeight(String fetusId, MeasureFetus.Value value) {
            MeasureFetus mf = getMeasureFetusInstance(fetusId);
            mf.weight = value;
        }

        public void setHeadCircumference(String fetusId, MeasureFetus.Value value) {
            MeasureFetus mf = getMeasureFetusInstance(fetusId);
            mf.headCircumference = value;
        }

        public void setFemurLength(String fetusId, MeasureFetus.Value value) {
            MeasureFetus mf = getMeasureFetusInstance(fetusId);
            mf.femurLength = value;
        }

        @Override
        public MeasureFetus[] toArray() {
            MeasureFetus[] mfs = new MeasureFetus[this.size()];
            int i = 0;
            for (MeasureFetus mf : this) {
                mfs[i++] = mf;
            }
            return mfs;
        }
    }

    public static class MeasureFetus {
        public static class Value {
            public String unit;
            public String value;
            public static Value newInstance(String v, String u) {
                Value val = new Value();
                val.unit = u;
                val.value = v;
                return val;
            }
            @Override
            public String toString() {
                // Joins the value and unit with no separator, e.g. value "3.2" and unit "kg" give
                // "3.2kg".
                return value + unit;
            }
        }

        public String fetusId;
        public Value weight;
        public Value headCircumference;
        public Value femurLength;

        public MeasureFetus() {
        }
        public MeasureFetus(String id) {
            fetusId = id;
            weight = null;
            headCircumference = null;
            femurLength = null;
        }

        @Override
        public String toString() {
            // For example, a fetus "F1" with only a weight set prints as "F1:3.2kg,null,null".
            return fetusId + ":" + weight + "," + headCircumference + "," + femurLength;
        }
    }
}
