package biz.ellefen.quals;

/**
 * The QualsConstants interface specifies behavior flags and statuses
 * for different aspects of quals.  It's as much documentation as anything.
 */


public interface QualsConstants
{
    /** Specifies that the next available square will be shown in a different
     * color
     */
    int NEXT_AVAIL = 1;
    /** Specifies that portions of the board with more open squares will
     * be shown in a lighter color
     */
    int BALANCED  = 2;

    /** Dimensions of the board in Rows x Cols */
    int MAX_ROWS = 5;
    /**
     * 5 x 6 gives 30 squares on the board.
     */
    int MAX_COLS = 6;

    /** Size of the cookie for the session in hex characters */
    int COOKIE_SIZE = 16;

    /** Time in ms between updates just in case some update gets lost */
    int RESUBMIT_INTERVAL = 5000;

    /** Maximum number of player leaders to keep track of and display */
    int MAX_LEADERS = 15;

    /** Different states of a square on the board.  Also specifies colors for
     * different player states
     */
     byte  CLOSED    = 0;
     /**
      * The square states run 0..5.
      */
     byte  OPEN      = 0x01;
     byte  COMPLETE  = 0x02;
     byte  LEADER    = 0x03;
     byte  CHOICE    = 0x04;
     byte  CURRENT   = 0x05;
     /**
      * MAX_STATE is the count of states, not a state, so it fits as an array size.
      */
     byte  MAX_STATE = 0x06;

    /** Player statuses */
    int INCORRECT = 0;
    /**
     * answer only returns INCORRECT, CORRECT, BAD_COOKIE or DENIED.
     */
    int CORRECT = 1;
    int NEW_LEADER = 2;
    int BAD_COOKIE = 3;
    int INVALID_CHOICE = 4;
    int SUBMIT_ERROR = 5;
    int DENIED = 6; /* Square has already been completed */
    
    /** Strings representing success/failure codes */
    String SUCCESS_MESSAGE = "200";
    /**
     * The reply status that is followed by state lines in login, update, choice and answer
     * replies.
     */
    String UPDATE_MESSAGE  = "205";

    String BAD_REQ_MESSAGE      = "400";
    String BAD_COOKIE_MESSAGE   = "401";
    String DENIED_MESSAGE       = "403";
    String WRONG_MESSAGE        = "404";
    String TIMEOUT_MESSAGE      = "408";

    String FAIL_MESSAGE    = "500";

    String CMD_LOGIN    = "login";
    String CMD_LOGOUT   = "logout";
    String CMD_UPDATE   = "update";
    String CMD_CHOICE   = "choice";
    String CMD_ANSWER   = "answer";
    /**
     * Command sent by forgotPass.
     */
    String CMD_FORGOT   = "dumbass";

}
