/*
 * Declares range audio controls: mode and team choice, hearing range, self position with
 * orientation, and the spatializer switch. Position holds integer coordinates and Axis holds float
 * direction components; both flatten to three-element arrays in x, y, z order.
 */
package com.taptap.taprtc;

/**
 * Range audio controls of a room acquired with acquireRangeAudioRoom.
 */
public interface TapRTCRangeAudioCtrl {

    enum RangeAudioMode {
        TEAM, WORLD
    }

    class Position {
        public final int x;
        public final int y;
        public final int z;

        public Position(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        /**
         * Builds a new array on each call, so changing the result never alters this Position.
         */
        public int[] toArray() {
            return new int[]{x, y, z};
        }
    }

    class Axis {
        public final float x;
        public final float y;
        public final float z;

        public Axis(float x, float y, float z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        public float[] toArray() {
            return new float[]{x, y, z};
        }
    }

    /**
     * The speaker's orientation, as three axes.
     */
    class Forward {
        /**
         * The tests pass forward, right and up as unit vectors along x, y and z.
         */
        public final Axis axisForward;
        public final Axis axisRight;
        public final Axis axisUp;

        public Forward(Axis axisForward, Axis axisRight, Axis axisUp) {
            this.axisForward = axisForward;
            this.axisRight = axisRight;
            this.axisUp = axisUp;
        }
    }

    boolean setRangeAudioMode(RangeAudioMode mode);

    /**
     * A range audio room refuses to join until a team has been set through this call.
     */
    boolean setRangeAudioTeam(TeamID teamId);

    RangeAudioMode getRangeAudioMode();

    TeamID getRangeAudioTeam();

    boolean updateAudioReceiverRange(int range);

    /**
     * forward may be null while the spatializer is off; with the spatializer on, a null forward
     * makes this call throw.
     */
    boolean updateSelfPosition(Position position, Forward forward);

    boolean enableSpatializer(boolean enable, boolean applyToTeam);

    boolean isEnableSpatializer();
}
