/*
 * The private constructor limits subclasses to the nested Success and Error, so callers test with
 * instanceof and then cast.
 */
package obmebex.qrattendancemonitor.data;

/**
 * A login outcome: Success carries the data, Error the exception.
 */
public class Result<T> {
    private Result() {
    }

    /**
     * Extends the raw Result, so a Result<T> variable accepts it and the cast back to Success<T>
     * is unchecked.
     */
    public final static class Success<T> extends Result {
        private T data;

        public Success(T data) {
            this.data = data;
        }

        public T getData() {
            return this.data;
        }
    }

    public final static class Error extends Result {
        private Exception error;

        public Error(Exception error) {
            this.error = error;
        }

        public Exception getError() {
            return this.error;
        }
    }
}
