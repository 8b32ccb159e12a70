/*
 * Modal Swing dialog that collects optional proxy settings and exposes them through getters once
 * the user confirms. The settings are a host and port, plus a username and password when
 * authentication is ticked. A caller builds it with a detected system proxy, then calls
 * showDialog, which blocks until OK or Cancel hides the dialog and returns whether the input
 * passed validation. The two AWT checkboxes control which inputs are enabled: the proxy box gates
 * host, port and the authentication box, and the authentication box gates the credential fields.
 * The detected system proxy only prefills the form on the first showDialog call.
 */
package kz.dorrelio.clientloader.download;

import java.awt.Checkbox;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

/**
 * Поддержка Proxy + авторизация на нём
 *
 */
public class ProxyDialog extends JDialog {
    
    /**
     * Becomes true only when OK passes every check; showDialog resets it before each display and
     * returns it.
     */
    private boolean accepted;
    /**
     * Results are reset at each showDialog call, and host is null when OK is pressed with the
     * proxy box off. A rejected OK can leave host or port assigned, so read them only after
     * showDialog returned true.
     */
    private String host = null;
    /**
     * -1 marks no valid port; a port that fails to parse also leaves -1 here.
     */
    private int port = -1;
    private String user = null;
    private String password = null;
    /**
     * Prefill source, consumed by the first showDialog call and then cleared, so later calls show
     * whatever the fields already hold.
     */
    private String systemProxyHost = null;
    private int systemProxyPort = -1;
    
    /**
     * Used both as the window title and as the caption of every error message box.
     */
    public static String TITLE = "Configure proxy";
    
    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Creates new form ProxyDialog
     */
    public ProxyDialog(JFrame main, String systemProxyHost, int systemProxyPort) {
        super(main);
        setModal(true);
        // initComponents must run first, because the lines below overwrite the label and button
        // texts it sets. The packed size it produces also lets setLocationRelativeTo(null) center
        // the window on screen.
        initComponents();
        setLocationRelativeTo(null);
        btCancel.setText("Cancel");
        btOk.setText("OK");
        chAuthNeed.setLabel("Authentication");
        chUseProxy.setLabel("Use proxy");
        lHost.setText("Host");
        lPort.setText("Port");        
        lUserName.setText("Username");
        lPassword.setText("Password");
        setTitle(TITLE);
        this.systemProxyHost = systemProxyHost;
        this.systemProxyPort = systemProxyPort;
    }
    
    public boolean showDialog() {
        // Only the result fields are cleared here; the text inputs keep what was typed during an
        // earlier display.
        accepted = false;
        host = null;
        port = -1;
        user = null;
        password = null;
        
        // With a system proxy port of 3128, for example, the proxy box is ticked and the port
        // field shows "3128".
        if (systemProxyHost != null) {
            chUseProxy.setState(true);
            
            tfHost.setText(systemProxyHost);
            tfPort.setText(Integer.toString(systemProxyPort));
        }
        systemProxyHost = null;
        
        // Checkbox.setState does not fire item events, so the handlers are called directly to
        // bring the enabled states in line with the checkboxes. Both handlers ignore their event
        // argument, so null is passed.
        chUseProxyItemStateChanged(null);
        chAuthNeedItemStateChanged(null);
        
        // The dialog is modal, so this call blocks until OK or Cancel calls setVisible(false).
        setVisible(true);
            
        return accepted;
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        btOk = new JButton();
        btCancel = new JButton();
        lUserName = new JLabel();
        lPassword = new JLabel();
        pfPassword = new JPasswordField();
        tfUserName = new JTextField();
        lHost = new JLabel();
        tfHost = new JTextField();
        tfPort = new JTextField();
        lPort = new JLabel();
        chAuthNeed = new Checkbox();
        chUseProxy = new Checkbox();

        // The texts set in this method are replaced by the constructor after it returns.
        setTitle("Настройки прокси"); // NOI18N
        setModal(true);
        setResizable(false);

        btOk.setText("OK");
        btOk.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btOkActionPerformed(evt);
            }
        });

        btCancel.setText("Отмена");
        btCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btCancelActionPerformed(evt);
            }
        });

        lUserName.setText("Логин");

        lPassword.setText("Пароль:");

        // Host, port, credential and authentication controls start disabled; the item handlers
        // enable them.
        pfPassword.setEnabled(false);

        tfUserName.setEnabled(false);

        lHost.setText("Хост:");

        tfHost.setEnabled(false);
        tfHost.setName("tfHost"); // NOI18N

        tfPort.setEnabled(false);
        tfPort.setName("tfPort"); // NOI18N

        lPort.setText("Порт:");

        chAuthNeed.setEnabled(false);
        chAuthNeed.setLabel("Требуется авторизация");
        chAuthNeed.setName("chAuthNeed"); // NOI18N
        chAuthNeed.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                chAuthNeedItemStateChanged(evt);
            }
        });

        chUseProxy.setLabel("Использовать прокси");
        chUseProxy.setName("chUseProxy"); // NOI18N
        chUseProxy.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                chUseProxyItemStateChanged(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Labels sit in the left column and inputs in the right. Text fields are fixed at 176 px
        // wide, while -1 (DEFAULT_SIZE) lets the checkboxes take their preferred width.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(lPassword)
                    .addComponent(lUserName)
                    .addComponent(lHost)
                    .addComponent(lPort))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 36, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(tfPort, GroupLayout.PREFERRED_SIZE, 176, GroupLayout.PREFERRED_SIZE)
                    .addComponent(chUseProxy, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                    .addComponent(tfHost, GroupLayout.PREFERRED_SIZE, 176, GroupLayout.PREFERRED_SIZE)
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                        .addGroup(layout.createSequentialGroup()
                            .addComponent(btOk, GroupLayout.PREFERRED_SIZE, 76, GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                            .addComponent(btCancel))
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                            .addComponent(pfPassword)
                            .addComponent(tfUserName, GroupLayout.PREFERRED_SIZE, 176, GroupLayout.PREFERRED_SIZE)
                            .addComponent(chAuthNeed, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))))
                .addContainerGap())
        );
        // Rows run top to bottom: proxy box, host, port, an 18 px gap, authentication box,
        // username, password, then the buttons.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(chUseProxy, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(tfHost, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                    .addComponent(lHost))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(tfPort, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                    .addComponent(lPort))
                .addGap(18, 18, 18)
                .addComponent(chAuthNeed, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(tfUserName, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                    .addComponent(lUserName))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(pfPassword, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                    .addComponent(lPassword))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(btCancel)
                    .addComponent(btOk))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Sizes the dialog to the layout's preferred size, which stays final because resizing is
        // off.
        pack();
    }

    private void btOkActionPerformed(ActionEvent evt) {
        try {
            // With the proxy box off, only host is cleared and the dialog is accepted without any
            // checks.
            if (chUseProxy.getState()) {
                host = tfHost.getText();
                port = -1;
                try {
                    // A non-numeric or empty port leaves -1, which the range check below rejects.
                    // For example, "8080" parses to 8080 and passes, while "70000" parses but
                    // fails the range check.
                    port = Integer.parseInt(tfPort.getText());
                } catch(Exception e) {}
                
                // On any validation failure the method returns with the dialog still open and
                // accepted still false.
                if (host.length() == 0) {
                    JOptionPane.showMessageDialog(this, "Incorrect host", TITLE, JOptionPane.ERROR_MESSAGE);
                    return;
                }
                
                if (port < 1 || port > 65535) {
                    JOptionPane.showMessageDialog(this, "Incorrect port", TITLE, JOptionPane.ERROR_MESSAGE);
                    return;
                }

                if (chAuthNeed.getState()) {
                    user = tfUserName.getText();
                    password = new String(pfPassword.getPassword());
                    
                    // Both values must be non-empty; a password made only of spaces still passes.
                    if (user.length() == 0 || password.length() == 0) {
                        JOptionPane.showMessageDialog(this, "Incorret username or passwrd", TITLE, JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                } else 
                    user = null;
            } else 
                host = null;
            
            // Hiding the dialog ends the blocking setVisible in showDialog, which then returns
            // true.
            accepted = true;
            setVisible(false);
        } catch (Exception e) {
            // Any unexpected exception leaves the dialog open, so the user can retry or cancel.
            JOptionPane.showMessageDialog(this, "System error", TITLE, JOptionPane.ERROR_MESSAGE);
        }
    }

    private void btCancelActionPerformed(ActionEvent evt) {
        // Leaves accepted false, so showDialog returns false; closing the window hides it by
        // JDialog's default with the same result.
        setVisible(false);
    }

    private void chUseProxyItemStateChanged(ItemEvent evt) {
        if (chUseProxy.getState()) {
            tfHost.setEnabled(true);
            tfPort.setEnabled(true);
            chAuthNeed.setEnabled(true);
            
            // Brings the credential fields in line with the authentication box's current state.
            chAuthNeedItemStateChanged(null);
        } else {
            tfHost.setEnabled(false);
            tfPort.setEnabled(false);
            // setState fires no item event, so the credential fields are disabled directly below
            // instead of through chAuthNeedItemStateChanged.
            chAuthNeed.setState(false);
            chAuthNeed.setEnabled(false);
            
            tfUserName.setEnabled(false);
            pfPassword.setEnabled(false);
        }
}

    /**
     * Enables username and password exactly when the authentication box is ticked; the event
     * argument is unused, so callers pass null.
     */
    private void chAuthNeedItemStateChanged(ItemEvent evt) {
        if (chAuthNeed.getState()) {
            tfUserName.setEnabled(true);
            pfPassword.setEnabled(true);
        } else {
            tfUserName.setEnabled(false);
            pfPassword.setEnabled(false);
        }
    }

    private JButton btCancel;
    private JButton btOk;
    private Checkbox chAuthNeed;
    private Checkbox chUseProxy;
    private JLabel lUserName;
    private JLabel lPassword;
    private JLabel lHost;
    private JLabel lPort;
    private JPasswordField pfPassword;
    private JTextField tfHost;
    private JTextField tfPort;
    private JTextField tfUserName;
}
