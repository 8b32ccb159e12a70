/*
 * Non-modal progress window with a status label, two progress bars and a cancel button. Callers
 * update it through the setters: a size setter sets a bar's maximum and resets it to zero, after
 * which the value setter moves it. Closing the window and pressing cancel take the same path, a
 * confirmation that calls the starter's stopPAThreads only on OK.
 */
package kz.dorrelio.clientloader;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.LayoutStyle;
import javax.swing.WindowConstants;

public class MainDialog extends JDialog {
    /**
     * Starter whose stopPAThreads runs on a confirmed cancel.
     */
    private final StartModule app;
    private JButton btCancel;
    private JLabel lStatus;
    private JProgressBar pbMain;
    private JProgressBar pbSub;

    public MainDialog(StartModule app, Frame parent, String cancelText) {
        // false makes the dialog non-modal, so showing it doesn't block the caller.
        super(parent, false);
        this.app = app;
        initComponents();
        // A null reference centers the window on the screen; this runs after pack, so the packed
        // size is centered.
        setLocationRelativeTo(null);
        // Set after initComponents, so it overrides the default button text assigned there.
        btCancel.setText(cancelText);
    }

    private void initComponents() {

        pbSub = new JProgressBar();
        lStatus = new JLabel();
        pbMain = new JProgressBar();
        btCancel = new JButton();

        // The window can't be closed directly; the close request goes through formWindowClosing to
        // the same confirmation as the cancel button.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle(ApplicationProps.TITLE);
        setAlwaysOnTop(true);
        setResizable(false);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        // Initial text only; setStatus overwrites it.
        lStatus.setText("Загружаем файл (1/23)");

        btCancel.setText("Отмена");
        btCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btCancelActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Both bars have a preferred width of 231 and stretch with the dialog, while the cancel
        // button stays right-aligned.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(pbSub, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 231, Short.MAX_VALUE)
                                        .addComponent(lStatus)
                                        .addComponent(pbMain, GroupLayout.DEFAULT_SIZE, 231, Short.MAX_VALUE)
                                        .addComponent(btCancel, GroupLayout.Alignment.TRAILING))
                                .addContainerGap())
        );
        // The status label sits on top, then the upper bar with a preferred height of 15 that may
        // grow, then the lower bar and, after an 18-pixel gap, the button.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(lStatus)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(pbSub, GroupLayout.PREFERRED_SIZE, 15, Short.MAX_VALUE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(pbMain, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addGap(18, 18, 18)
                                .addComponent(btCancel)
                                .addContainerGap())
        );

        pack();
    }

    /**
     * The confirmation warns that further work will be impossible without the software update;
     * only OK calls stopPAThreads, and Cancel or closing the confirmation does nothing.
     */
    private void btCancelActionPerformed(ActionEvent evt) {
        int r = JOptionPane.showConfirmDialog(this, "Дальнейшая работа будет невозможна, необходимо обновление программного обеспечения, продолжить?", ApplicationProps.TITLE, JOptionPane.OK_CANCEL_OPTION);
        if (r == JOptionPane.OK_OPTION)
            app.stopPAThreads();
    }

    private void formWindowClosing(WindowEvent evt) {
        btCancelActionPerformed(null);
    }

    public void setStatus(String status) {
        lStatus.setText(status);
    }

    /**
     * Size 23 makes the bar run from 0 to 23, starting empty.
     */
    public void setMainPbSize(int size) {
        pbMain.setMaximum(size);
        pbMain.setValue(0);
    }

    public void setMainPbVal(int val) {
        pbMain.setValue(val);
    }

    public void setSubPbSize(int size) {
        pbSub.setMaximum(size);
        pbSub.setValue(0);
    }

    public void setSubPbVal(int val) {
        pbSub.setValue(val);
    }
}
