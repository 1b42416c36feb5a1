package i.b.a.f;

/**
 * Stand-in for the JavaScript engine's callback, under the name that the app imports (no registry here serves
 * that engine): a receives the script's result, b the error message.
 */
public interface c {
    void a(String result);

    void b(String errorMessage);
}
