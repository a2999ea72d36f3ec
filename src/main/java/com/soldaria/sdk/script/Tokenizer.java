/*
 * Converts script text into integer token codes, one per nextToken call, leaving any literal or
 * name in value. scanToken keeps a one-char lookahead in current, reads ahead with nextChar and
 * peekChar, and shares one growable buffer for strings, names and numbers. Callers may call
 * pushBack once so the next nextToken returns the same token again without rescanning. setSource
 * restarts on new text. A char that matches no rule comes back as its own char code.
 */
package com.soldaria.sdk.script;

import java.lang.reflect.Field;

/**
 * Splits script source into tokens.
 * value holds the value of the current token.
 */
final class Tokenizer {
   // token codes (private, so toString's reflection over public fields does not see them)
   private static final int TT_VARIABLE = 9000;
   private static final int TT_NUMBER = 9100;
   private static final int TT_DOUBLE = 9150;
   private static final int EOF = 9300;
   private static final int TOK_STRING = 9500;
   private static final int TT_FUNCTION = 9600;
   private static final int TT_ELEMENT = 9650;
   private static final int TKSPC_IF = 9700;
   private static final int TKSPC_ENDIF = 9800;
   private static final int TKSPC_ELSE = 9850;
   private static final int TKSPC_THEN = 9875;
   private static final int TKSPC_FUNC = 9900;
   private static final int TKSPC_ENDFUNC = 10000;
   private static final int TKSPC_WHILE = 10100;
   private static final int TKSPC_ENDWHILE = 10200;
   private static final int TKSPC_INTEGER = 10300;
   private static final int TKSPC_STRING = 10400;
   private static final int TKSPC_DOUBLE = 10425;
   private static final int TKSPC_RETURN = 10450;
   private static final int TKSPC_VARIABLE = 10451;
   private static final int TOK_THIS = 10453;
   private static final int TKSPC_NEW = 10452;
   private static final int TTOP_PLUS = 10500;
   private static final int TTOP_MINUS = 10600;
   private static final int TTOP_MULTIPLY = 10700;
   private static final int TTOP_DIVIDE = 10800;
   private static final int TTOP_MOD = 10850;
   private static final int TTOP_BITSHIFTLEFT = 10851;
   private static final int TTOP_BITSHIFTRIGHT = 10852;
   private static final int TTOP_AND = 10900;
   private static final int TTOP_OR = 11000;
   private static final int TTOP_EQ = 11100;
   private static final int TTOP_NE = 11200;
   private static final int TTOP_GREATERTHAN = 11300;
   private static final int TTOP_LESSTHAN = 11500;
   private static final int TTOP_GE = 11600;
   private static final int TTOP_LE = 11700;
   private static final int TTOP_NOT = 11800;
   private static final int TTOP_SET = 11900;

   /**
    * Code of the last scanned token: one of the constants above or, for an unrecognised character,
    * that character's code.
    */
   int token;
   public Object value;

   private char[] source = null;
   /**
    * Index of the next char nextChar returns; the char held in current sits at position-1.
    */
   private int position = 0;
   /**
    * A boolean, so only one token can be pushed back; a second pushBack before nextToken has no
    * further effect.
    */
   private boolean pushedBack;
   /**
    * One-char lookahead: the char to scan next, -1 at end of input, or 0 when nothing has been
    * read yet.
    */
   private int current = 0;

   /**
    * Shared by string, name and number scanning; it grows by 100 chars whenever full and is never
    * shrunk.
    */
   private char[] buffer = new char[100];

   Tokenizer( String text ) {
      setSource(text);
   }

   /**
    * Offset 1 is the char right after current, because position already points past it; -1 beyond
    * the end.
    */
   private int peekChar( int offset ){
      if (position+offset-1>=source.length) return -1;
      return source[position+offset-1];
   }

   private int nextChar() {
      if (position < source.length) return source[position++];
      else return -1;
   }

   private int scanToken(){
      // A zero current means setSource just ran, so the first char is read here.
      if (current==0)  current = nextChar();

      value = null;
      while (Character.isWhitespace( (char)current )) current = nextChar();

      if (current==-1) token = EOF;
      else if (current=='#') {
         // A comment runs to the end of its line; the token after it is scanned in its place.
         while (current!=-1&&current!='\n') current = nextChar();
         scanToken();
      }
      else if (current=='"') {
         current = nextChar();
         int count = 0;
         while (current!=-1&&current!='"') {
            if (count==buffer.length) {
               char[] newBf = new char[count+100];
               System.arraycopy(buffer,0,newBf,0,count);
               buffer = newBf;
            }

            // Recognised escapes are \\, \n, \r, \t and \"; any other backslash is kept and the
            // next char scanned normally, e.g. \q gives a backslash then q.
            if (current=='\\') {
               int p = nextChar(); // escape character.
               if (p=='\\') {buffer[count] = '\\'; current = nextChar(); count++;}
               else if (p=='n') {buffer[count] = '\n'; current = nextChar(); count++;}
               else if (p=='r') {buffer[count] = '\r'; current = nextChar(); count++;}
               else if (p=='t') {buffer[count] = '\t'; current = nextChar(); count++;}
               else if (p=='"') {buffer[count] = '"';  current = nextChar(); count++;}
               else {buffer[count] = (char)current; current = p; count++;}
            }
            else {buffer[count] = (char)current; current = nextChar(); count++;}
         }

         value = new String(buffer,0,count);

         // Skips the closing quote; for an unterminated string current is already -1 and stays -1.
         current = nextChar();
         token = TOK_STRING;
      }
      else if (Character.isJavaIdentifierStart((char)current)) {
         // A '$' is TOK_THIS on its own and is not joined with what follows, so $x scans as $ then
         // the name x.
         if (current=='$') {
            token =  TOK_THIS;
            value = "$";
            current = nextChar();
            return token;
         }
         int count = 0;
         // Names may contain dots, so a.b.c is one token.
         while (Character.isJavaIdentifierPart((char)current)||current=='.'||current=='_') {
            if (count==buffer.length) {
               char[] newBf = new char[count+100];
               System.arraycopy(buffer,0,newBf,0,count);
               buffer = newBf;
            }
            buffer[count] = (char)current;
            current = nextChar();
            count++;
         }

         // Keywords are checked before the lookahead, so if( is still TKSPC_IF; any other name
         // followed by ( is a function and by [ an element, even true or false.
         String res = new String(buffer,0,count);
         if (res.equals("if")) token = TKSPC_IF;
         else if (res.equals("then")) token = TKSPC_THEN;
         else if (res.equals("endif")) token = TKSPC_ENDIF;
         else if (res.equals("else")) token = TKSPC_ELSE;
         else if (res.equals("while")) token = TKSPC_WHILE;
         else if (res.equals("endwhile")) token = TKSPC_ENDWHILE;
         else if (res.equals("func")) token = TKSPC_FUNC;
         else if (res.equals("endfunc")) token = TKSPC_ENDFUNC;
         else if (res.equals("return")) token = TKSPC_RETURN;
         else if (res.equals("new")) token = TKSPC_NEW;
         else if (res.equals("int")) token = TKSPC_INTEGER;
         else if (res.equals("string")) token = TKSPC_STRING;
         else if (res.equals("double")) token = TKSPC_DOUBLE;
         else if (res.equals("object")) token = TKSPC_VARIABLE;
         else if (res.equals("var")) token = TKSPC_VARIABLE;
         else if (current=='(') token = TT_FUNCTION;  //not "FUNC" note capital difference
         else if (current=='[') token = TT_ELEMENT;
         else if (res.equals("true")) {
            // true and false become numbers, with value holding the Integer 1 or 0 instead of the
            // name.
            token = TT_NUMBER;
            value = 1;
            return token;
         }
         else if (res.equals("false")) {
            token = TT_NUMBER;
            value = 0;
            return token;
         }
         else token = TT_VARIABLE;
         value = res;
      }
      else if (Character.isDigit((char)current)) {
         int count = 0;
         while (Character.isDigit((char)current)||current=='.') {
            if (count==buffer.length) {
               char[] newBf = new char[count+100];
               System.arraycopy(buffer,0,newBf,0,count);
               buffer = newBf;
            }
            buffer[count] = (char)current;
            current = nextChar();
            count++;
         }

         String number = new String(buffer,0,count);
         // The first char is a digit, so any dot sits at index 1 or later.
         if (number.indexOf('.')>0) {
            token = TT_DOUBLE;
            // Malformed or out-of-range text becomes zero, not an error: 1.2.3 gives 0.0 and
            // 3000000000 gives 0.
            try{ value = Double.valueOf(number); }
            catch(NumberFormatException e) { value = (double)0; }
         }
         else {
            token = TT_NUMBER;
            try{ value = Integer.valueOf(number); }
            catch(NumberFormatException e) { value = 0; }
         }
      }
      else {
         if (current=='+') token = TTOP_PLUS;
         else if (current=='-') token = TTOP_MINUS;
         else if (current=='*') token = TTOP_MULTIPLY;
         else if (current=='/') token = TTOP_DIVIDE;
         else if (current=='%') token = TTOP_MOD;
         else if (current=='>') {
            // For two-char operators nextChar consumes the second char. The nextChar at the end
            // of this branch then reads past it.
            if (peekChar(1)=='=') {
               nextChar();
               token = TTOP_GE;
            }
            else if (peekChar(1)=='>') {
               nextChar();
               token = TTOP_BITSHIFTRIGHT;
            }
            else token = TTOP_GREATERTHAN;
         }
         else if (current=='<') {
            if (peekChar(1)=='=') {
               nextChar();
               token = TTOP_LE;
            }
            else if (peekChar(1)=='<') {
               nextChar();
               token = TTOP_BITSHIFTLEFT;
            }
            else token = TTOP_LESSTHAN;
         }
         else if (current=='='){
            if (peekChar(1)=='=') {
               nextChar();
               token = TTOP_EQ;
            }
            else token = TTOP_SET;
         }
         else if (current=='!'){
            if (peekChar(1)=='=') {
               nextChar();
               token = TTOP_NE;
            }
            else token = TTOP_NOT;
         }
         else if (current=='|'&&peekChar(1)=='|') {
            nextChar();
            token = TTOP_OR;
         }
         else if (current=='&'&&peekChar(1)=='&') {
            nextChar();
            token = TTOP_AND;
         }
         else token = current;

         current = nextChar();
      }

      return token;
   }

   /**
    * A pushed-back token is returned unchanged, with value still holding what was scanned for it;
    * otherwise a new one is scanned.
    */
   int nextToken(){
      int tk;
      if (pushedBack==false) tk = scanToken();
      else  {
         pushedBack = false;
         tk = token;
      }
      return tk;
   }

   /**
    * Resetting current to 0 makes the next scan read the first char; pushedBack and token keep
    * their values.
    */
   public void setSource( String text ){
      source = text.toCharArray();
      position = 0; current = 0;
   }

   void pushBack(){ pushedBack = true; }

   @Override
   public String toString(){
      // getFields returns only public fields, so the private token constants are not matched and
      // the code prints as a char, e.g. ';' prints ;:null.
      Class c = this.getClass();
      String tname = "";
      Field[] fields = c.getFields();
      for (int i=0;i<fields.length;i++) {
         Field f = fields[i];
         try{
            String fname = f.getName();
            if (fname.startsWith("TT")==false) continue;
            if (token==f.getInt(this)) tname = fname;
         }catch(Exception e){  }
      }
      if (tname.equals("")==false) return tname+":"+this.value;
      else return (char)token+":"+this.value;
   }

 }// class
