/*
 * Unchecked exception type with no fields, constructors or message of its own.
 */
package jp.maru.scorecenter;

final class ScoreCenterException extends RuntimeException {
}
