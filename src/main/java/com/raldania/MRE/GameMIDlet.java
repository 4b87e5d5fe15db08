/*
 * Hosts the game canvas as a MIDlet. The constructor shows the canvas and starts a thread whose
 * run loop calls canvas.tick() repeatedly until destroyApp clears running, and then calls
 * notifyDestroyed. startApp clears the shared GameCanvas.paused flag and redraws. pauseApp stops
 * the current track and stores it, along with the screen to come back to, in GameCanvas statics.
 * It then switches state to 70 unless the state is 18.
 */
package com.raldania.MRE;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.GameState;

public class GameMIDlet extends MIDlet implements Runnable {


    private GameCanvas canvas = new GameCanvas(this);


    public GameMIDlet() {
        Display.getDisplay(this).setCurrent(canvas);
        //스레드 생성
        thread = new Thread(this);
        //스레드 실행
        thread.start();
    }

    public void startApp() {
        if (canvas != null) {
            GameCanvas.paused = false;
            canvas.repaint();
            // serviceRepaints waits for the pending paint to finish, so the screen is redrawn
            // before startApp returns.
            canvas.serviceRepaints();
        }
    }

    public void pauseApp() {
        if (canvas != null) {

            // pauseApp itself sets state 70, so a repeated pause while in it leaves the saved
            // resumeTrack and resumeScreen untouched.
            if (GameCanvas.state != 70) {

                GameCanvas.resumeTrack = GameState.currentTrack;
                GameState.stop(GameState.currentTrack);

                if (GameCanvas.state == 15) {
                    if (GameCanvas.popupState == 61) {
                        GameCanvas.resumeScreen = 61;
                        GameCanvas.pauseMenuIndex = 0;
                    } else {
                        GameCanvas.resumeScreen = GameCanvas.popupState;
                    }
                } else if (GameCanvas.state != 8 && GameCanvas.state != 61 && GameCanvas.state != 62) {
                    if (GameCanvas.state == 71) {
                        // From state 71 the screen to return to is previousState, not 71 itself.
                        GameCanvas.resumeScreen = GameCanvas.previousState;
                    } else {
                        GameCanvas.resumeScreen = GameCanvas.state;
                    }
                } else {
                    GameCanvas.resumeScreen = 61;
                    GameCanvas.pauseMenuIndex = 0;
                }
            }
            if (GameCanvas.state != 18) {
                GameCanvas.state = 70;
            }
            canvas.repaint();
            canvas.serviceRepaints();
        }
    }

    public void destroyApp(boolean unconditional) {
        running = false;
    }


    //실행 불값
    public boolean running;
    //스레드
    private Thread thread;

    //스레드 run()
    public void run() {
        running = true;
        while (running) {
            canvas.tick();
        }

        // Reached only after destroyApp clears running and the current tick returns.
        notifyDestroyed();
    }

}
