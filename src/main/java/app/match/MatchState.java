package app.match;

/**
 * A {@link MatchData} exposed as a node value: read accessors over the
 * wrapped data, plus {@link Callable} dispatch.
 */
public final class MatchState extends BaseNode implements Callable {

    /** The {@link MatchData} this node exposes. */
    public final MatchData state;
    public final Object   tag;

    /** Wrap a {@link MatchData}; the tag starts out null. */
    public MatchState(MatchData state) {
        this.state = state;
        Context2.ensureInit();
        this.tag = null;
    }

    @Override
    public String getLabel() {
        String l = state.label;
        // A missing label reads as empty, never null.
        return l == null ? "" : l;
    }

    @Override
    public String getMatchedText() {
        MatchData state = this.state;
        String t = state.text;
        // Substring uses start inclusive and end exclusive, so start 2 and end 5 give three
        // characters; a null text yields null, not an empty string.
        return t == null ? null : t.substring(state.start, state.end);
    }

    @Override
    public int getStartIndex() {
        return state.startIndex;
    }

    @Override
    public int getGroupCount() {
        return state.groupNames.length;
    }

    @Override
    public String getGroupName(int index) {
        return state.groupNames[index];
    }

    @Override
    public int getFlagBits() {
        return state.flagBits;
    }

    @Override
    public boolean isSet(int index) {
        return state.flags[index];
    }

    // ── Callable dispatch ────────────────────────────────────────────────

    /**
     * Interpreted directly when the context has no dispatcher, otherwise
     * handed to {@link Dispatch}.
     */
    @Override public Object call(Context2 ix, Scope2 c, Scope2 s, Object[] a) {
        Frame frame = Interp.frame;
        if (ix.dispatcher == null) return Interp.interpret(this, ix, c, s, a);
        return Dispatch.run(this, ix, c, s, a);
    }

    /** Call without arguments; only allowed when the node takes none. */
    @Override public Object invoke(Context2 ix, Scope2 scope) {
        // A node declaring parameters cannot run with the empty argument array, so the call is
        // refused before any dispatch.
        if (state.arity != 0) {
            throw new IllegalStateException();
        }
        Frame frame = Interp.frame;
        // With no arguments, the same scope serves as both call scopes.
        if (ix.dispatcher == null) return Interp.interpret(this, ix, scope, scope, Interp.EMPTY_ARGS);
        return Dispatch.run(this, ix, scope, scope, Interp.EMPTY_ARGS);
    }

    @Override public Object execute(
            int frag, Object st, Object u, Context2 sender) {
        Dispatch.Step step = (Dispatch.Step) st;
        Dispatch.Probe probe = new Dispatch.Probe(frag, u);
        Object result;
        if (frag == 2) {
            // the passed value itself coming back as an exception yields the empty value
            try {
                result = Dispatch.resume(sender, step, probe);
            } catch (RuntimeException e) {
                // Only the very object passed in as u counts as the expected signal; any other
                // exception, even an equal one, propagates unchanged.
                if (e != u) {
                    throw e;
                }
                result = VoidValue.INSTANCE;
            }
        } else {
            result = Dispatch.resume(sender, step, probe);
            // On every fragment other than 2, resume reports failure through the probe instead of
            // throwing, so the error is rethrown after the step completes.
            ScriptError error = probe.error;
            if (error != null) {
                throw error;
            }
        }
        return result;
    }

    // ── construction ─────────────────────────────────────────────────────

    /** The child view at index {@code i}, carrying the parent's tag. */
    public MatchState(MatchState parent, int i) {
        // The child shares no MatchData with the parent beyond the array slot; an index outside
        // children throws, and the init call made by the other constructor is skipped here.
        this.state = parent.state.children[i];
        this.tag = parent.tag;
    }
}
