// Stand-in for the reactive library's result callback (not served by any registry).
package reactive.stream.functions;

public interface ResultConsumer<T> {
    void accept(T result);
}
