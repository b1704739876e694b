/*
 * Closed set of navigation destinations, each a singleton reached through its INSTANCE field.
 * Private constructors mean comparisons normally succeed by identity. equals also accepts any
 * object of the same class. hashCode returns a fixed constant per class, so equal routes always
 * hash alike. toString yields the bare class name.
 */
package app.navigation;

public sealed interface Route {

    public static final class LoggedOutMain implements Route {
        public static final LoggedOutMain INSTANCE = new LoggedOutMain();

        private LoggedOutMain() {
        }

        @Override
        public String toString() {
            return "LoggedOutMain";
        }

        @Override
        public int hashCode() {
            // A fixed constant rather than an identity hash, so the value is the same in every run
            // and matches the type-based equals.
            return 1904667034;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            // Any LoggedOutMain counts as equal, even an instance not obtained through INSTANCE.
            if (!(other instanceof LoggedOutMain)) {
                return false;
            }
            return true;
        }
    }

    public static final class OtpLogin implements Route {
        public static final OtpLogin INSTANCE = new OtpLogin();

        private OtpLogin() {
        }

        @Override
        public String toString() {
            return "OtpLogin";
        }

        @Override
        public int hashCode() {
            // The constant is negative; only its stability and its difference from the other
            // routes matter.
            return -799586679;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof OtpLogin)) {
                return false;
            }
            return true;
        }
    }

    public static final class SignIn implements Route {
        public static final SignIn INSTANCE = new SignIn();

        private SignIn() {
        }

        @Override
        public String toString() {
            return "SignIn";
        }

        @Override
        public int hashCode() {
            // SignIn and SignUp use different constants (353568269 and 353568643), so the two
            // routes hash differently even though their names differ by one word.
            return 353568269;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof SignIn)) {
                return false;
            }
            return true;
        }
    }

    public static final class SignUp implements Route {
        public static final SignUp INSTANCE = new SignUp();

        private SignUp() {
        }

        @Override
        public String toString() {
            return "SignUp";
        }

        @Override
        public int hashCode() {
            return 353568643;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof SignUp)) {
                return false;
            }
            return true;
        }
    }
}
