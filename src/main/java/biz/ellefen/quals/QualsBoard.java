/*
 * Runs a quiz board applet: a grid of image buttons under six category headings, a login panel
 * that swaps with a question-and-answer panel, a score label and an HTML leader list. init builds
 * every component and then creates the single QualsClient, so the public setters and
 * actionPerformed depend on init having run first. Clicks and Enter presses all arrive in
 * actionPerformed, which routes them by source to client calls for login, logout, password reset,
 * choosing a cell and answering. The per-cell state digits in buttonStates decide each button's
 * image and enabled flag, and current holds the cell that answers go to.
 */
package biz.ellefen.quals;

import java.applet.AppletContext;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.SecureRandom;

import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

public class QualsBoard extends JApplet
    implements ActionListener, HyperlinkListener,QualsConstants
{
    /**
     * Second index into icons: the plain image versus the one shown while the button is held down.
     */
    public final static int NORMAL=0;
    public final static int PRESSED=1;

    private static Font defaultFont = new Font ("Courier", Font.PLAIN, 12);
    /**
     * Same blue as the #109CEF colour used in the HTML style rules, so Swing text and HTML text
     * match.
     */
    private static Color ddBlue = new Color(0x109cef);

    public final static String titles[] = {
        "Pursuits Trivial",
        "Crypto Badness",
        "Packet Madness",
        "Binary L33tness",
        "Pwtent Pwnables",
        "Forensics"
    };

    // button state names, indexed by state value
    public final static String names[] = {
        "closed",
        "open",
        "complete",
        "leader",
        "choice",
        "current"
    };

    /**
     * Indexed by state value, then NORMAL or PRESSED; filled in init from names, so entries stay
     * null if an image fails to load.
     */
    private static ImageIcon icons[][] = new ImageIcon[MAX_STATE][2];

    private JTextField user = new JTextField(20);
    private JPasswordField pass = new JPasswordField(20);
    private JTextField answer = new JTextField(20);
    private JButton submit = new JButton("pwn3d it!");
    private JLabel status = new JLabel(" ");

    /**
     * One zero digit per cell, fed to setBoardState by clearDisplays to put every button back in
     * state 0.
     */
    private String cleanBoard="000000000000000000000000000000";
    private String blankLeaders="<html><head></head><body><hr>Leaders<hr><ol></ol></body></html>";

    private JButton board[][] = new JButton[MAX_ROWS][MAX_COLS];
    private JPanel buttonBoard = new JPanel(new GridLayout(6,6,5,5));
    /**
     * State digit per cell, parallel to board; starts all zero and changes only through
     * setBoardState.
     */
    private byte buttonStates[][] = new byte[MAX_ROWS][MAX_COLS];
    private static SecureRandom rand=new SecureRandom();

    private int score;

    private String teamName="";
    private JLabel scoreLabel = new JLabel("Score: 0");
    private JPanel topPanel = new JPanel(new BorderLayout());
    private JEditorPane scores = new JEditorPane("text/html","");

    /**
     * Null means init derives the host from the code base.
     */
    private String serverAddress=null;
    private int serverPort=3128;
    private QualsClient client;

    /**
     * Cell that answers are sent for, column in x and row in y; null until a cell is chosen or
     * reported current.
     */
    public Point current;

    private JPanel rightPanel=new JPanel(new BorderLayout(3,3));
    private JEditorPane questionText;
    private JPanel questionPanel;
    private JPanel loginPanel;
    private JButton loginButton=new JButton("Login");
    private JPanel whoPanel;
    private JLabel whoLabel=new JLabel("Logged in as: ");
    private JPanel logoutPanel=new JPanel(new FlowLayout(FlowLayout.CENTER));
    private JButton logoutButton=new JButton("Logout");
    private JButton forgotButton=new JButton("Forgot Password");

    public AppletContext appCtx;
    private URL docBase;

    public QualsBoard(){}
    public QualsBoard(String addr, int port)
    {
        serverAddress=addr;
        serverPort=port;
    }

    public void init()
    {
        try
        {
            this.appCtx=getAppletContext();

            // Parameter lookup throws when no host has set a stub; main's stub has no parameters.
            // Any failure keeps the port already set.
            String port=getParameter("port");
            if ( port != null )
            {
                try { serverPort=Integer.parseInt(port); }
                catch(NumberFormatException nfe) {}
            }
        }
        catch(Exception e){}


        setLayout(new BorderLayout());
        setBackground(Color.BLACK);

        buttonBoard.setBackground(Color.DARK_GRAY);
        buttonBoard.setBorder(new CompoundBorder(new DashBorder(),
                    new EmptyBorder(10,10,10,10)));
        try {
            ImageIcon icon = new ImageIcon(getStreamData("images/blank_heading.jpg"));

            // The headings are added before any button so they fill the grid's first row, above
            // their columns.
            for ( int i=0; i<titles.length; i++ )
            {
                buttonBoard.add(new QualsLabel(icon,titles[i]));
            }

            for ( int i=0; i<names.length; i++ )
            {
                // Each state needs two images, names[i].jpg and names[i]_pressed.jpg; a load
                // failure stops the loop and leaves that entry and later ones null.
                icons[i][NORMAL] = new ImageIcon(getStreamData("images/"+names[i]+".jpg"));
                icons[i][PRESSED] = new ImageIcon(getStreamData("images/"+names[i]+"_pressed.jpg"));
            }
        }
        catch(Exception e){}

        ImageIcon icon;
        for ( int row=0; row<MAX_ROWS; row++ )
        {
            for ( int col=0; col<MAX_COLS; col++ )
            {
                // buttonStates is still all zero here, so every button starts with the state-0
                // image; its caption is the row's point value, e.g. 100 for row 0 and 300 for row
                // 2.
                icon = icons[buttonStates[row][col]][NORMAL];
                board[row][col] = new QualsButton(icon,(row+1)*100);

                board[row][col].setBackground(Color.DARK_GRAY);

                board[row][col].setDisabledIcon(icons[buttonStates[row][0]][NORMAL]);
                board[row][col].addActionListener(this);
                board[row][col].setMargin(new Insets(0, 0, 0, 0));
                board[row][col].setPressedIcon(icons[buttonStates[row][col]][PRESSED]);

                if ( buttonStates[row][col] == CLOSED )
                {
                    board[row][col].setEnabled(false);
                }
                buttonBoard.add(board[row][col]);
            }
        }

        JPanel buttonPanel=new JPanel(new FlowLayout());
        buttonPanel.setBorder(new EmptyBorder(3,3,3,3));
        buttonPanel.setBackground(Color.BLACK);
        buttonPanel.add(buttonBoard);

        add(buttonPanel,"West");


        logoutPanel.setBorder(new EmptyBorder(3,3,3,3));
        logoutPanel.setBackground(Color.BLACK);
        logoutButton.setBackground(Color.BLACK);
        logoutButton.setForeground(ddBlue);
        logoutButton.setFont(defaultFont);
        logoutButton.addActionListener(this);
        logoutPanel.add(logoutButton);


        // whoPanel and logoutPanel are built now but only added to topPanel after a successful
        // login.
        whoPanel=new JPanel(new FlowLayout());
        whoPanel.setBackground(Color.BLACK);
        whoLabel.setForeground(ddBlue);
        whoLabel.setFont(defaultFont);
        whoLabel.setBorder(new CompoundBorder(new DashBorder(),new EmptyBorder(3,10,3,10)));
        whoPanel.add(whoLabel);

        topPanel.setBackground(Color.BLACK);

        JPanel scorePanel=new JPanel(new FlowLayout());
        scorePanel.setBackground(Color.BLACK);
        scoreLabel.setForeground(ddBlue);
        scoreLabel.setFont(defaultFont);
        scoreLabel.setBorder(new CompoundBorder(new DashBorder(),new EmptyBorder(3,40,3,40)));
        scorePanel.add(scoreLabel);
        topPanel.add(scorePanel,BorderLayout.CENTER);
        add(topPanel,BorderLayout.NORTH);

        answer.addActionListener(this);

        questionPanel=buildQuestionPanel("<body>&nbsp;</body>");


        loginPanel=new JPanel(new FlowLayout(FlowLayout.LEFT));
        loginPanel.setBorder(new EmptyBorder(3,3,3,3));
        loginPanel.setBackground(Color.BLACK);

        JPanel loginTablePanel=new JPanel(new BorderLayout());
        loginTablePanel.setBorder(new CompoundBorder(new DashBorder(),new EmptyBorder(5,5,5,5)));
        loginTablePanel.setBackground(Color.BLACK);

        JPanel tablePanel=new JPanel(new GridBagLayout());
        tablePanel.setBackground(Color.BLACK);

        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.EAST;
        c.gridx=0;
        c.gridy=0;
        JLabel userName=new JLabel("User Name: ");
        userName.setBackground(Color.BLACK);
        userName.setForeground(ddBlue);
        userName.setFont(defaultFont);
        tablePanel.add(userName,c);
        c.anchor = GridBagConstraints.WEST;
        c.gridx=1;
        tablePanel.add(user,c);

        JLabel passLabel=new JLabel("Password: ");
        passLabel.setBackground(Color.BLACK);
        passLabel.setForeground(ddBlue);
        passLabel.setFont(defaultFont);
        c.anchor = GridBagConstraints.EAST;
        c.gridx=0;
        c.gridy=1;
        tablePanel.add(passLabel,c);
        c.anchor = GridBagConstraints.WEST;
        c.gridx=1;
        tablePanel.add(pass,c);

        loginTablePanel.add(tablePanel,BorderLayout.CENTER);

        // Enter in the user field moves focus to the password field; Enter in the password field
        // logs in, both through actionPerformed.
        user.addActionListener(this);
        pass.addActionListener(this);

        JPanel buttons=new JPanel(new FlowLayout(FlowLayout.CENTER));
        buttons.setBackground(Color.BLACK);

        loginButton.setBackground(Color.BLACK);
        loginButton.setForeground(ddBlue);
        loginButton.setFont(defaultFont);
        loginButton.addActionListener(this);
        buttons.add(loginButton);

        forgotButton.setBackground(Color.BLACK);
        forgotButton.setForeground(ddBlue);
        forgotButton.setFont(defaultFont);
        forgotButton.addActionListener(this);
        buttons.add(forgotButton);

        loginTablePanel.add(buttons,BorderLayout.SOUTH);

        loginPanel.add(loginTablePanel);

        JPanel leadersPanel=new JPanel(new FlowLayout(FlowLayout.LEFT));
        leadersPanel.setBackground(Color.BLACK);
        leadersPanel.setBorder(new EmptyBorder(3,3,3,3));

        JPanel leaderTablePanel=new JPanel(new FlowLayout(FlowLayout.LEFT));
        leaderTablePanel.setBackground(Color.BLACK);
        leaderTablePanel.setBorder(new DashBorder());

        // Replacing the default body, list-item and rule styles shows the leader list as blue
        // Courier on black; removing each style first stops the kit's own rule from mixing with
        // the new one. The kit's style sheet is the shared default, so these rules reach other
        // HTML panes too.
        StyleSheet styles = ((HTMLEditorKit)scores.getEditorKit()).getStyleSheet();

        styles.removeStyle("body");
        String rule="body {"+
                "font-family: Courier;"+
                "font-size: 12pt;"+
                "margin-left: auto;"+
                "color: #109CEF;"+
                "background: black;"+
                "margin-right: auto;"+
                "font-weight: normal;"+
                "text-wrap: normal;"+
            "}";

        styles.addRule(rule);

        styles.removeStyle("ol li");
        rule="ol li {"+
                "font-family: Courier;"+
                "font-size: 12pt;"+
                "name: ol li;"+
                "margin-left: 0;"+
                "color: #109CEF;"+
                "background: black;"+
                "margin-right: 0;"+
                "font-weight: normal;"+
            "}";

        styles.addRule(rule);

        styles.removeStyle("hr");
        rule="hr {"+
                "name: hr;"+
                "color: #109CEF;"+
                "background-color: #109CEF;"+
                "height: 1px;"+
                "}";

        styles.addRule(rule);

        scores.setBackground(Color.BLACK);
        scores.setEditable(false);
        // blankLeaders is the empty list, also restored by clearDisplays.
        scores.setText(blankLeaders);

        leaderTablePanel.add(scores);
        leadersPanel.add(leaderTablePanel);

        rightPanel.add(leadersPanel,BorderLayout.CENTER);
        rightPanel.setBackground(Color.BLACK);

        // Both right-hand panels get the larger of their preferred sizes, so swapping one for the
        // other later does not move the layout.
        Dimension q=questionPanel.getPreferredSize();
        Dimension l=loginPanel.getPreferredSize();
        Dimension max=new Dimension(Math.max(q.width,l.width),Math.max(q.height,l.height));
        loginPanel.setPreferredSize(max);
        questionPanel.setPreferredSize(max);
        loginPanel.setMaximumSize(max);
        questionPanel.setMaximumSize(max);

        rightPanel.add(questionPanel,BorderLayout.NORTH);

        add(rightPanel,BorderLayout.CENTER);

        // Width is measured once with the question panel and once with the login panel installed;
        // the wider one wins, while the height comes from the login layout that stays shown.
        int realWidth=getPreferredSize().width;

        rightPanel.remove(questionPanel);
        rightPanel.add(loginPanel,BorderLayout.NORTH);

        Dimension d2=getPreferredSize();

        if ( d2.width > realWidth )
        {
            realWidth=d2.width;
        }

        // Goes through the overridden setSize, which revalidates the layout.
        setSize(realWidth,d2.height);
        setMaximumSize(new Dimension(realWidth,d2.height));

        // Only the no-argument constructor leaves the address null; the host then comes from the
        // code base on port 443, overriding any port parameter, and loopback is used when no code
        // base is available.
        if ( serverAddress==null )
        {
            try
            {
                serverPort=443;
                this.docBase=getDocumentBase();
                URL url=getCodeBase();
                serverAddress=url.getHost();
            }
            catch(Exception e)
            {
                serverAddress="127.0.0.1";
            }
        }

        // The lock on this guards creation, so the client is built at most once even if init runs
        // again.
        synchronized(this)
        {
            if ( client==null )
            {
                client=new QualsClient(this, serverAddress, serverPort);
            }
        }
    }

    /**
     * Builds a fresh question area that shows body as HTML, plus the answer field, submit button
     * and status line. It also reassigns questionText, so setQuestion writes into the panel built
     * most recently. Each call adds this as submit's listener again, and the repeat check in
     * actionPerformed drops the duplicate delivery.
     */
    public JPanel buildQuestionPanel(String body)
    {
        JPanel questionPanel=new JPanel(new FlowLayout(FlowLayout.LEFT));
        questionPanel.setBackground(Color.BLACK);
        questionPanel.setBorder(new EmptyBorder(3,3,3,3));

        JPanel questionTablePanel=new JPanel(new BorderLayout());
        questionTablePanel.setBackground(Color.BLACK);
        questionTablePanel.setBorder(new CompoundBorder(new DashBorder(),new EmptyBorder(5,5,5,5)));

        questionText=new JEditorPane("text/html",body);
        questionText.setEditable(false);

        JScrollPane questionScrollPane=new JScrollPane(questionText);

        // A fixed preferred size keeps the panel from growing with the question text; longer text
        // scrolls instead.
        questionScrollPane.setPreferredSize(new Dimension(200,100));

        StyleSheet styles = ((HTMLEditorKit)questionText.getEditorKit()).getStyleSheet();

        // Styled like the leader list, with links underlined so they stand out in the same colour.
        styles.removeStyle("body");
        String rule="body {"+
                "font-family: Courier;"+
                "font-size: 12pt;"+
                "margin-left: auto;"+
                "color: #109CEF;"+
                "background: black;"+
                "margin-right: auto;"+
                "font-weight: normal;"+
                "text-wrap: normal;"+
            "}";

        styles.addRule(rule);

        styles.removeStyle("a");
        rule="a {"+
                "name: a;"+
                "text-decoration: underline;"+
            "}";

        styles.addRule(rule);

        questionText.setBackground(Color.BLACK);
        questionText.setForeground(ddBlue);
        // Link clicks and hovers go to hyperlinkUpdate.
        questionText.addHyperlinkListener(this);

        questionText.setEditable(false);
        submit.setBackground(Color.BLACK);
        submit.setForeground(ddBlue);
        submit.setFont(defaultFont);
        submit.addActionListener(this);

        JPanel answerPanel=new JPanel(new GridBagLayout());
        answerPanel.setBackground(Color.BLACK);
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;
        c.gridx=0;
        c.gridy=0;
        answerPanel.add(answer,c);
        c.gridx++;
        answerPanel.add(submit,c);
        c.gridx=0;
        c.gridy=1;
        status.setBackground(Color.black);
        status.setForeground(ddBlue);
        status.setFont(defaultFont);
        answerPanel.add(status,c);

        questionTablePanel.add(questionScrollPane,BorderLayout.CENTER);
        JPanel buttons=new JPanel(new FlowLayout(FlowLayout.LEFT));
        buttons.setBackground(Color.BLACK);
        buttons.add(answerPanel);
        questionTablePanel.add(buttons,BorderLayout.SOUTH);

        questionPanel.add(questionTablePanel);

        return questionPanel;
    }

    public synchronized void setTeamName(String newTeamName)
    {
        teamName=newTeamName;
    }

    /**
     * The label shows the name from the last setTeamName call, e.g. team Red with score 300 gives
     * "Red Score: 300".
     */
    public synchronized void setScore(String newScore)
    {
        scoreLabel.setText(teamName+" Score: "+newScore);
        scoreLabel.validate();
    }

    public synchronized void setScoreList(String newScoreList)
    {
        scores.setText(newScoreList);
    }

    /**
     * Reads one digit per cell, row by row, so cell (row, col) uses character row*MAX_COLS+col,
     * and the string must hold at least one digit per cell. Only cells whose digit differs are
     * touched: the button is enabled unless the new state is CLOSED, its images are swapped, and a
     * cell entering CURRENT becomes current. A null state is ignored.
     */
    public synchronized void setBoardState(String state)
    {
        if ( state==null ) return;
        int inc=0;
        char[]newState=state.toCharArray();

        for ( int row=0; row<MAX_ROWS; row++ )
        {
            for ( int col=0; col<MAX_COLS; col++,inc++ )
            {
                // Comparing before writing skips unchanged buttons, so a cell already CURRENT does
                // not reset current.
                if ( buttonStates[row][col] != newState[inc]-'0' )
                {
                    buttonStates[row][col] = (byte)(newState[inc]-'0');
                    board[row][col].setEnabled(buttonStates[row][col]!=CLOSED);

                    if ( buttonStates[row][col] == CURRENT )
                    {
                        current=new Point(col,row);
                    }

                    board[row][col].setIcon(icons[buttonStates[row][col]][NORMAL]);
                    board[row][col].setPressedIcon(icons[buttonStates[row][col]][PRESSED]);
                    board[row][col].repaint();
                }
            }
        }
    }

    /**
     * Loads a classpath resource into memory in 512-byte chunks; a missing resource gives a null
     * stream, so the first read throws, and init catches that.
     */
    private byte[] getStreamData(String path)
        throws Exception
    {
        try ( InputStream is = getClass().getClassLoader().getResourceAsStream(path) )
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int read;
            byte []b = new byte[512];
            // Ends at end of stream (-1); a read of zero bytes also ends the loop.
            while ( (read=is.read(b)) > 0 )
            {
                bos.write(b,0,read);
            }
            return bos.toByteArray();
        }
    }

    /**
     * Linear search comparing identity; returns column as x and row as y, or null for a component
     * that is not a board button.
     */
    public Point getButtonLocation(Object source)
    {
        for ( int i=0; i<MAX_ROWS; i++ )
        {
            for ( int j=0; j<MAX_COLS; j++ )
            {
                if ( source == board[i][j] )
                {
                    return new Point(j,i);
                }
            }
        }
        return null;
    }

    /**
     * Both panels are removed first (removing one that is not present does nothing), so only the
     * login panel holds the north slot, whatever was showing before.
     */
    public void displayLoginPanel()
    {
        topPanel.remove(logoutPanel);
        topPanel.remove(whoPanel);
        topPanel.validate();

        rightPanel.remove(questionPanel);
        rightPanel.remove(loginPanel);

        rightPanel.add(loginPanel,BorderLayout.NORTH);
        rightPanel.validate();
        rightPanel.repaint();
    }

    /**
     * Writes into the pane from the latest buildQuestionPanel call; the text is read as HTML.
     */
    public synchronized void setQuestion(String text)
    {
        questionText.setText(text);
    }

    /**
     * Resets to the logged-out look; setTeamName runs before setScore so the label drops the old
     * team name.
     */
    public void clearDisplays()
    {
        setBoardState(cleanBoard);
        setScoreList(blankLeaders);
        setTeamName("");
        setScore("0");
        displayLoginPanel();
    }

    private ActionEvent last;
    /**
     * Dispatches by event source: the answer field or submit sends an answer for current, the
     * login button or Enter in the password field logs in, Enter in the user field moves focus,
     * and any other source is looked up as a board button.
     */
    public void actionPerformed(ActionEvent evt)
    {
        // ignore an event that has already been handled
        if ( evt==last )
        {
            return;
        }

        // Only the latest event object is remembered, so a new event from the same source is still
        // handled.
        last=evt;

        Object source = evt.getSource();

        if ( source==submit || source==answer )
        {
            // With no chosen cell there is nothing to answer, so the input is ignored.
            if ( current != null )
            {
                // Any result code not listed leaves the status unchanged.
                int result=client.answer(current.y,current.x,answer.getText());

                switch( result )
                {
                    case INCORRECT:
                        status.setText("WRONG!");
                        break;
                    case CORRECT:
                        status.setText("CORRECT!");
                        break;
                    case BAD_COOKIE:
                        // The client renews the session; the status text stays as it was.
                        client.relogin();
                        break;
                    case DENIED:
                        status.setText("SLOW DOWN!");
                        break;
                    default:
                        break;
                }
            }
        }
        else if ( source==loginButton || source==pass )
        {
            // On success the question panel replaces the login panel, and the user name and logout
            // button appear in the top bar.
            if ( client.login(user.getText(), new String(pass.getPassword())) )
            {
                rightPanel.remove(loginPanel);
                rightPanel.add(questionPanel,BorderLayout.NORTH);
                rightPanel.validate();
                rightPanel.repaint();

                whoLabel.setText("Logged in as: "+user.getText());
                whoLabel.validate();

                topPanel.add(whoPanel,BorderLayout.WEST);
                topPanel.add(logoutPanel,BorderLayout.EAST);
                topPanel.validate();
            }
            else
            {
                JOptionPane.showMessageDialog(this,
                        "Login failed. Please verify your user name and password.",
                        "Login Fail",
                        JOptionPane.PLAIN_MESSAGE);
            }
        }
        else if ( source==user )
        {
            pass.requestFocusInWindow();
        }
        else if ( source==logoutButton )
        {
            client.logout();
        }
        else if ( source==forgotButton )
        {
            if ( client.forgotPass(user.getText()) )
            {
                JOptionPane.showMessageDialog(this,
                        "Your password has been sent to you.",
                        "Forgotten Password",
                        JOptionPane.PLAIN_MESSAGE);
            }
            else
            {
                JOptionPane.showMessageDialog(this,
                        "Sorry. Invalid user name or email.",
                        "Forgotten Password",
                        JOptionPane.OK_OPTION);
            }
        }
        else
        {
            Point chosen = getButtonLocation(source);

            if ( chosen != null )
            {
                // Closed and current buttons do nothing.
                switch ( buttonStates[chosen.y][chosen.x] )
                {
                    case OPEN:
                    case COMPLETE:
                    case LEADER:
                    case CHOICE:

                        // A null question means the choice was refused, so client.update is called
                        // and the display is left alone.
                        String question = client.choose(chosen.y, chosen.x);

                        if ( question != null )
                        {
                            setQuestion(question);
                            // The chosen cell becomes the answer target, and the previous status
                            // and answer text are cleared.
                            current=chosen;
                            status.setText(" ");
                            answer.setText("");
                        }
                        else
                        {
                            client.update();
                        }

                        break;
                }
            }
        }
    }

    /**
     * Opens an activated link in a new browser window, shows a hovered link's address in the
     * status bar and clears it on exit; any exception, such as a null context or URL, is
     * swallowed.
     */
    public void hyperlinkUpdate(HyperlinkEvent evt)
    {
        try
        {
            URL dest=evt.getURL();

            if ( evt.getEventType() == HyperlinkEvent.EventType.ACTIVATED )
            {
                appCtx.showDocument(dest,"_blank");
            }
            else if ( evt.getEventType() == HyperlinkEvent.EventType.ENTERED )
            {
                appCtx.showStatus(dest.toString());
            }
            else if ( evt.getEventType() == HyperlinkEvent.EventType.EXITED )
            {
                appCtx.showStatus("");
            }
        }
        catch(Exception e)
        {
        }
    }

    /**
     * Revalidates after every resize so the layout matches the new size.
     */
    public void setSize(int width, int height)
    {
        super.setSize(width, height);
        validate();
    }

    /**
     * Runs the applet in a window: args[0] is the required server address and args[1] an optional
     * port, default 3128. The stub is set before init so getAppletContext and getParameter have a
     * host; the frame is then packed and fixed at that size.
     */
    public static void main(String args[])
        throws Exception
    {
        int port=3128;

        if ( args.length>1 )
        {
            port=Integer.parseInt(args[1]);
        }

        QualsBoard applet=new QualsBoard(args[0],port);
        JFrame frame=new JFrame();
        applet.setStub(new QualsAppletStub(frame));
        applet.init();

        frame.setContentPane(applet);
        frame.pack();
        frame.setMaximumSize(frame.getSize());
        frame.setPreferredSize(frame.getSize());
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // Window listeners run before the frame's exit-on-close action, so destroy logs out before
        // the program ends.
        frame.addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                applet.destroy();
            }
        });
        frame.setVisible(true);
    }

    /**
     * Logs the client out and drops it; init builds a new one if it runs again.
     */
    public void destroy()
    {
        client.logout();
        client=null;
    }
}
