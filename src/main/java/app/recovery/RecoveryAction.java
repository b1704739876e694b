package app.recovery;

/**
 * One step of a recovery run: {@link #getName()} names it in the report and {@link #buildPlan()}
 * carries it out, returning what it deleted and the errors it met.
 */
public interface RecoveryAction {
    String getName();

    RecoveryActionOutcome buildPlan();
}
