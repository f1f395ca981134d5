/*
 * Parses tokens read from a Reader into one leading key/value pair plus a list of further entries,
 * and keeps the results in fields that the getters return. parse() calls parseMapping, which
 * matches ATOKEN, SLASH and ATOKEN, then loops while the next kind is SEMICOLON and calls parseEntry
 * each time; parseEntry matches ATOKEN and EQUALS and then a name through parseName. All rules share the linked token
 * chain starting at root, the kind cached by peekKind in nextKind, and the consumed counter. When
 * a token does not match, generateParseException builds the expected kinds from pendingKind and
 * from each choice point whose recorded count equals consumed.
 */
package grammar.parser;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/** Parses a mapping followed by further entries. */
public class TokenParser implements ParserConstants
{
    /** Creates a new TokenParser. */
    public TokenParser(Reader stream) {
        charStream = new CharStream(stream, 1, 1);
        tokenManager = new TokenManager(charStream);
        // root starts as an empty sentinel, and real tokens are linked through its next field,
        // which peekKind and consumeToken both read.
        root = new Token();
        nextKind = -1;
        consumed = 0;
        // consumed starts at 0 and only grows, so -1 never matches it, and no choice point adds
        // kinds until a rule records its count.
        for (int i = 0; i < 3; i++) errorPositions[i] = -1;
    }

    /** Kind of the next token, or -1 if it has not been peeked yet. */
    private int nextKind;

    /** Number of consumed tokens. */
    private int consumed;

    /** Number of consumed tokens at each choice point. */
    private final int[] errorPositions = new int[3];

    /** Each entry's key. */
    private List<String> names = new ArrayList<>();

    /** Each entry's value. */
    private List<String> values = new ArrayList<>();

    /** Current token expansion. */
    private int[] currentSet;

    /** The mapping's key. */
    private String first;

    CharStream charStream;
    /** The current token. */
    public Token root;
    /** Lookahead token. */
    public Token lookahead;
    static private int[] tokenSetMasks;
    static { initTokenSets(); }
    static private void initTokenSets()
    {
        // Each mask is a bit set of kinds for the errorPositions slot with the same index. For
        // example, 16 has only bit 4, the kind that continues parseMapping's loop, and 3670016 =
        // 2^19 + 2^20 + 2^21, the kinds parseName accepts.
        tokenSetMasks = new int[]{2, 16, 3670016};
    }
    /** The token manager. */
    public TokenManager tokenManager;


    // ----------------------------------------------------------------------------------------
    //   Accessors
    // ----------------------------------------------------------------------------------------


   /** Each entry's key. */
    public List<String> getNames() {
        return names;
    }

    /** Each entry's value. */
    public List<String> getValues() {
        return values;
    }

    /** The mapping's value. */
    public String getSecond() {
        return second;
    }

    /** The mapping's key. */
    public String getFirst() {
        return first;
    }


   //----------------------------------------------------------------------------------------
   //    Rules
   //----------------------------------------------------------------------------------------


   /** Parses an entry. */
    final public void parseEntry() throws ParseException {
        Token key = consumeToken(ATOKEN);
        consumeToken(EQUALS);
        String value = parseName();

        // Both lists grow only after the whole entry has matched, so they always stay the same
        // length.
        names.add(key.image);
        values.add(value);
    }

    /** Parses a mapping. */
    final public void parseMapping() throws ParseException {
        // Parse the first key-value pair.
        Token key = consumeToken(ATOKEN);
        consumeToken(SLASH);
        Token value = consumeToken(ATOKEN);
        first = key.image;
        second = value.image;

        // Go in search of further key-value pairs.
        while (true) {
            // A local copy reuses a kind that has already been peeked, and only calls peekKind
            // when the cache was cleared by the last consume.
            int nextKind = this.nextKind;
            if (nextKind == -1) { nextKind = peekKind(); }
            if (nextKind == SEMICOLON) {
                consumeToken(SEMICOLON);
                parseEntry();
            } else {
                break;
            }
        }

        // If consuming EOF in parse then fails at this same count, the exception also lists
        // SEMICOLON as an accepted alternative.
        errorPositions[1] = consumed;
    }

    /** The mapping's value. */
    private String second;

    /** Kind expected by the last failed consume, or -1. */
    private int pendingKind = -1;


    /**
     * Entry point for this parser.
     */
    final public void parse() throws ParseException {
        parseMapping();
        // Parsing succeeds only if EOF follows the mapping.
        consumeToken(EOF);
    }

    /** Parses a name. */
    final public String parseName() throws ParseException {
        Token result;
        int nextKind = this.nextKind;
        if (nextKind == -1) { nextKind = peekKind(); }
        switch (nextKind) {
            case QUOTEDSTRING:
                result = consumeToken(QUOTEDSTRING);
                break;
            case DIGITS:
                result = consumeToken(DIGITS);
                break;
            case ATOKEN:
                result = consumeToken(ATOKEN);
                break;
            default:
                // The count is recorded first so that the exception reports QUOTEDSTRING, DIGITS
                // and ATOKEN.
                // Because -1 is never stored in pendingKind's slot, only this choice point
                // supplies the expected kinds.
                errorPositions[2] = consumed;
                consumeToken(-1);
                throw new ParseException();
        }
        return result.image;
    }

    /** Peeks at the kind of the next token, fetching it if needed. */
    final private int peekKind()
    {
         final Token result = root;

         // A token already linked after root is reused. Otherwise one is fetched and linked, so
         // that the next consumeToken takes it without reading again.
         lookahead = result.next;
         return (lookahead == null) ?
                    nextKind = (result.next = tokenManager.getNextToken()).kind :
                    (nextKind = lookahead.kind);
    }
   /** Consumes the next token, which must be of the given kind. */
   final private Token consumeToken(int ofKind)
        throws ParseException
   {
        final Token oldToken = root;
        final Token consumedToken = oldToken.next;
        if (consumedToken != null) {
            root = consumedToken;
        }
        else {
            root = oldToken.next = tokenManager.getNextToken();
        }
        // Clearing the cache forces the next rule to peek at the token after the new root.
        nextKind = -1;
        final Token nextToken = root;
        if (nextToken.kind == ofKind)
        {
            // Only successful matches are counted, and errorPositions compares against this count.
            consumed++;
            return nextToken;
        }
        // On a mismatch root goes back one token, but the fetched token stays linked and is not
        // read twice.
        root = oldToken;
        pendingKind = ofKind;
        throw generateParseException();
   }

    /** List of all the token expansions. */
    private Vector<int[]> expansions = new Vector<int[]>();

    /** Generates the parse exception. */
    private ParseException generateParseException()
    {
        expansions.removeAllElements();
        final boolean[] la1tokens = new boolean[24];
        for (int i = 0; i < 24; i++)
        {
            la1tokens[i] = false;
        }
        // Negative kinds are skipped, so they are never used as an index. Reset to -1 so a later
        // exception does not repeat the same kind.
        if (pendingKind >= 0) {
            la1tokens[pendingKind] = true;
            pendingKind = -1;
        }
        for (int i = 0; i < 3; i++)
        {
            if (errorPositions[i] == consumed)
            {
                // The masks only set bits up to 21, which stay within the 24 slots.
                for (int j = 0; j < 32; j++)
                {
                    if ((tokenSetMasks[i] & (1<<j)) != 0)
                    {
                        la1tokens[j] = true;
                    }
                }
            }
        }
        for (int i = 0; i < 24; i++)
        {
            if (la1tokens[i])
            {
                // Each expected kind becomes its own one-element sequence.
                currentSet = new int[1];
                currentSet[0] = i;
                expansions.addElement(currentSet);
            }
        }
        int[][] exptokseq = new int[expansions.size()][];
        for (int i = 0; i < expansions.size(); i++)
        {
            exptokseq[i] = expansions.elementAt(i);
        }
        // root is the last token that matched, because consumeToken restored it before throwing.
        return new ParseException(root, exptokseq, tokenImage);
    }

}
