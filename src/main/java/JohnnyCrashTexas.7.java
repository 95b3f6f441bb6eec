import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class JohnnyCrashTexas extends GameMIDlet implements Drawable, CommandListener {

    private int frameTime;
    private int[] slots = new int[8];
    private boolean started = false;
    private Image splashImage;
    private Image logoImage;
    private int gameState;
    private int level;
    int skyRed1;
    int skyGreen1;
    int skyBlue1;
    int skyRed2;
    int skyGreen2;
    int skyBlue2;
    int skyGrey;
    private Image backdropImage1;
    private Image backdropImage2;
    private Image backdropImage0;
    private Image layerImage2;
    private Image layerImage1;
    private int cameraX;
    private int cameraY;
    private Sprite player;
    private Image[] carBlinkFrames = new Image[7];
    private Image[] carFrames = new Image[7];
    private Image carSheet;
    private Image carImageState3;
    private Image carImageState4;
    private Image carImageFalling;
    private Sprite signalSprite;
    private int alertTimer = 0;
    private int dustTimer = 0;
    private static final int[] markOffsetX = {
        2, 9, 9, 11, 11, 11, 2
    };
    private static final int[] markOffsetY = {
        -13, -7, -3, -1, 3, 8, 11
    };
    private Sprite[] objects = null;
    private Image groundShadowImage;
    private Image itemImage;
    private Image obstacleImage;
    private Image pickupImage;
    private Image pickupBlinkImage;
    private Image pickupTakenImage;
    private Image lampImage1;
    private Image lampImage2;
    private Image lampImage3;
    private Image shakeImage1;
    private Image shakeImage2;
    private Image smokerImage;
    private Image basketImage;
    private Image balloonImage;
    private Image markImage;
    private int firstVisibleObject;
    private int lastVisibleObject;
    private int stateDelay;
    private int stateFade;
    private Image sparkImage;
    private Image puffImage;
    private Image puffImageLarge;
    private Image dustParticleImage;
    private Image dustCloudImage;
    private int sparkCount;
    private int[] puffX = new int[10];
    private int[] puffY = new int[10];
    private int[] puffTime = new int[10];
    private boolean lightningActive = false;
    private int lightningX;
    private int lightningY;
    private Sprite[] debrisSprites = new Sprite[5];
    private int randomSeed = 0;


    // sky gradient: first colour to second colour, then second colour to grey
    private void drawSky(Graphics graphics, int styl) {
        int y = (layerImage1.getHeight() + layerImage2.getHeight());
        if(styl == 0) {
           y += backdropImage0.getHeight();
        } else
        if(styl == 1) {
           y += backdropImage1.getHeight();
        } else {
           y += backdropImage2.getHeight();
        }
        int d = y - cameraY;
        for(int i = 0; i < 100; i++) {
           if((d += 4) > 0 && d < screenHeight + 4) {
              graphics.setColor(skyRed1 + (i * (skyRed2 - skyRed1)) / 100
                       , skyGreen1 + (i * (skyGreen2 - skyGreen1)) / 100
                       , skyBlue1 + (i * (skyBlue2 - skyBlue1)) / 100);
              graphics.fillRect(0, screenHeight - d, screenWidth, 4);
           }
        }
        for(int i = 0; i < 100; i++) {
           if((d += 4) > 0 && d < screenHeight + 4) {
              graphics.setColor(skyRed2 + (i * (skyGrey - skyRed2)) / 100
                       , skyGreen2 + (i * (skyGrey - skyGreen2)) / 100
                       , skyBlue2 + (i * (skyGrey - skyBlue2)) / 100);
              graphics.fillRect(0, screenHeight - d, screenWidth, 4);
           }
        }
        if(d > 0 && d < screenHeight) {
           graphics.setColor(skyGrey, skyGrey, skyGrey);
           graphics.fillRect(0, 0, screenWidth, screenHeight - d);
        }
    }


    private void drawPlayer(Graphics graphics) {
        int y;
        int x;
        x = player.getCenterX();
        y = screenHeight - player.getCenterY();
        player.speedX = Math.max(1, player.speedX);

        Image image = null;
        int dir10 = 0;
        // car frame chosen from the slope of the movement
        int slope = 100 * player.speedY / (player.speedX + 1);
        if (slope > 200) dir10 = 0;
        else if (slope > 60) dir10 = 1;
        else if (slope > 30) dir10 = 2;
        else if (slope > -10) dir10 = 3;
        else if (slope > -60) dir10 = 4;
        else if (slope > -200) dir10 = 5;
        else dir10 = 6;

        if(player.state == 1 || player.state == 2) {
            image = carFrames[dir10];
            if (player.state == 1 && ((player.timer / 200) & 1) == 0) image = carBlinkFrames[dir10];
        }

        if(player.state == 3) {
            image = carImageState3;
        } else
        if(player.state == 4) {
            image = carImageState4;
        } else
        if(player.state == 7) {
            if(player.timer > 7999) {
               player.posX -=  player.timer - 8000 + Math.max(0, (frameTime - 20) * 100);
               image = carImageFalling;
            } else if(player.timer > 2000) {
               gameState = 3;
               player.speedY = 500000;
               player.timer = 8000;
               resetLives();
               stateDelay = 1000;
               stateFade = 400;
            } else {
                dir10 = 4;
                image = ((player.timer % 500) > 250 ? carBlinkFrames[4] : carFrames[4]);
            }
        } else
        if(player.state == 5) {
            image = carImageFalling;
        } else
        if(player.state == 6) {
            image = carImageFalling;
            if(player.getY() > 15 && player.timer > 1000) {
                player.posY -= (player.timer / 2) + Math.max(0, (frameTime - 20) * 100);
            } else if(player.getY() < 16 && player.timer < 4000) {
                resetLives();
                player.setPosition(player.getX(), 15);
                player.timer = 4500;
                stateDelay = 4000;
                stateFade = 400;
            }
        }
        if (image != null) {
            if (image != carSheet) graphics.drawImage(image, x - cameraX, y + cameraY, Graphics.VCENTER|Graphics.HCENTER);
            else {
                // one 25x25 cell of the sprite sheet
                graphics.setClip(x - cameraX - 12, y - 12 + cameraY, 25, 25);
                graphics.drawImage(image
                         , x - 12 - cameraX - 25 * (dir10 / 7)
                         , y - 12 + cameraY - 25 * (dir10 % 7)
                         , 0);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                dir10 %= 7;
            }

            if(alertTimer > 500) {
                graphics.drawImage(markImage, x - cameraX + markOffsetX[dir10], y + cameraY + markOffsetY[dir10], Graphics.VCENTER|Graphics.HCENTER);
            } else
            if(alertTimer > 0) {
                graphics.drawImage(markImage, x - cameraX + markOffsetX[dir10] - 50 + alertTimer / 10, y + cameraY + markOffsetY[dir10] + 25 - alertTimer / 20, Graphics.VCENTER|Graphics.HCENTER);
            } else
            if(dustTimer > 500) {
                graphics.drawImage(dustCloudImage, x - cameraX + markOffsetX[dir10], y + cameraY + markOffsetY[dir10], Graphics.VCENTER|Graphics.HCENTER);
                graphics.drawImage(dustParticleImage, x - cameraX + markOffsetX[dir10] - player.timer / 20 % 50, y + cameraY + markOffsetY[dir10] + 2 * (player.timer / 20 % 50), Graphics.VCENTER|Graphics.HCENTER);
                graphics.drawImage(dustParticleImage, x - cameraX + markOffsetX[dir10] - (player.timer + 500) / 20 % 50, y + cameraY + markOffsetY[dir10] + 2 * ((player.timer + 500) / 20 % 50), Graphics.VCENTER|Graphics.HCENTER);
            } else
            if(dustTimer > 0) {
                if(image == carImageFalling) {
                   graphics.drawImage(dustCloudImage, x - cameraX, y + cameraY - image.getHeight() / 2, Graphics.VCENTER|Graphics.HCENTER);
                   dustTimer += frameTime / 2;
                } else {
                  graphics.drawImage(dustCloudImage, x - cameraX + markOffsetX[dir10] + dustTimer / 10 - 50, y + cameraY + markOffsetY[dir10] - dustTimer / 10 + 50, Graphics.VCENTER|Graphics.HCENTER);
                }
            }
        }

        boolean puffsShown = false;

        for(int i = 0; i < 10; i++) {
           if(puffTime[i] > 0) {
              int phase = (puffTime[i] * 3) / 1000;
              Image puff = null;
              if(phase == 1)
                 puff = puffImageLarge;
              if(phase == 0 || phase == 2)
                 puff = puffImage;
              if(puff != null) {
                 graphics.drawImage(puff
                          , puffX[i] - cameraX
                          , screenHeight - (puffY[i] >> 10) + cameraY
                          , Graphics.VCENTER|Graphics.HCENTER);
              }
              puffsShown = true;
           }
        }
        if(puffsShown) {
           for(int i = 0; i < sparkCount; i++) {
               int sx = player.getCenterX() + player.width / 2 + nextRandom(21) - 10;
               int sy = player.getCenterY() + nextRandom(21) - 10;
               int px = sx - cameraX;
               int py = screenHeight - sy + cameraY;
               graphics.drawImage(sparkImage, px, py, Graphics.VCENTER|Graphics.HCENTER);
           }
        }

        for(int i = 0; i < 5; i++) {
           if(debrisSprites[i].active) {
              int px = debrisSprites[i].getCenterX() - cameraX;
              int py = screenHeight - debrisSprites[i].getCenterY() + cameraY;
              graphics.drawImage(sparkImage, px, py, Graphics.VCENTER|Graphics.HCENTER);
           }
        }
    }

    private void drawObjects(Graphics graphics, int layer) {
        // lightning bolt
        if(lightningActive && layer != 3) {
          int savedSeed = randomSeed;
          if(gameState == 4)
             randomSeed = player.posY;
          int ix = lightningX - cameraX;
          int iy = screenHeight - lightningY + cameraY;
          graphics.setColor(0x00ffff00);
          int ix1 = ix + nextRandom(9);
          int iy1 = iy + 45;
          int ix2 = ((ix + ix1) >> 1) + nextRandom(13) - 6;
          int iy2 = ((iy + iy1) >> 1) + nextRandom(13) - 6;
          int ixm1 = (ix1 + ix2) >> 1;
          int iym1 = (iy1 + iy2) >> 1;
          int ixm2 = ixm1 + nextRandom(23) - 11;
          int iym2 = iym1 + nextRandom(23) - 11;
          graphics.drawLine(ix, iy, ix2, iy2);
          graphics.drawLine(ix2, iy2, ix1, iy1);
          graphics.drawLine(ixm1, iym1, ixm2, iym2);
          graphics.drawLine(ix + 1, iy, ix2 + 1, iy2);
          graphics.drawLine(ix2 + 1, iy2, ix1 + 1, iy1);
          graphics.drawLine(ixm1 + 1, iym1, ixm2 + 1, iym2);
          if(gameState == 4)
             randomSeed = savedSeed;
       }

       for(int i = lastVisibleObject - 1; i >= firstVisibleObject; i--) {
           Sprite e;
           if((e = objects[i]).layer == layer || layer == 0) {
              int x = e.getCenterX() - cameraX;
              int y = screenHeight - e.getCenterY() + cameraY;
              int h = e.height;
              int w = e.width;
              int type = e.type;
              Image img = null;
              switch(type) {
               case 2:
                  img = itemImage;
                  if(e.getCenterY() % 10 < 5) graphics.drawImage(groundShadowImage, x, screenHeight - 3 + cameraY, Graphics.BOTTOM|Graphics.HCENTER);
                  break;
               case 3:
                  img = pickupImage;
                  if(e.timer % 400 > 200) img = pickupBlinkImage;
                  if(!e.active) img = pickupTakenImage;
                  break;
               case 11: {
                              y = y - 1 + nextRandom(3);

                              graphics.setColor(0);
                              if(e.active) {
                                 if((15000 - e.posX % 15000) < 6000)
                                    graphics.drawImage(puffImage, x + (w * 15) / 30 - 1 + nextRandom(3), y - (h * 15) / 40 + nextRandom(3), 0);
                                 if((15000 - e.posX % 15000) < 7500 && (15000 - e.posX % 15000) > 1500)
                                    graphics.drawImage(puffImage, x + (w * 19) / 30 - 1 + nextRandom(3), y - (h * 14) / 40 + nextRandom(3), 0);
                                 if((15000 - e.posX % 15000) < 9000 && (15000 - e.posX % 15000) > 3000)
                                    graphics.drawImage(puffImage, x + (w * 23) / 30 - 1 + nextRandom(3), y - (h * 13) / 40 + nextRandom(3), 0);
                                 if((15000 - e.posX % 15000) < 10500 && (15000 - e.posX % 15000) > 4500)
                                    graphics.drawImage(puffImageLarge, x + (w * 29) / 30 - 1 + nextRandom(3), y - (h * 13) / 40 + nextRandom(3), 0);
                                 int yl = Math.abs(16 - (e.timer / 3) % 16 * 2);
                                 graphics.drawLine(x - w / 2 + 1, y - h / 2 + 16 - yl - 1, x - w / 2 + 1, y - h / 2 + 16 + yl + 1);
                            } else {
                                 if((e.timer % 100) < 37)
                                    graphics.drawImage(puffImage, x - (w * 13) / 30 + 1 + nextRandom(3), y - (h * 38) / 40 - nextRandom(3), 0);
                                 if((e.timer % 100) < 48 && (e.timer % 100) > 10)
                                    graphics.drawImage(puffImage, x - (w * 11) / 30 + 1 + nextRandom(3), y - (h * 47) / 40 - nextRandom(3), 0);
                                 if((e.timer % 100) < 60 && (e.timer % 100) > 20)
                                    graphics.drawImage(puffImage, x - (w * 9) / 30 + 1 + nextRandom(3), y - (h * 55) / 40 - nextRandom(3), 0);
                                 if((e.timer % 100) < 70 && (e.timer % 100) > 30)
                                    graphics.drawImage(puffImageLarge, x - (w * 6) / 30 + 1 + nextRandom(3), y - (h * 65) / 40 - nextRandom(3), 0);
                                 graphics.drawLine(x - w / 2 + e.timer / 50, y - h / 2 + e.timer / 40, x - w / 2 + e.timer / 50 + 16, y - h / 2 + e.timer / 40 - 1 + nextRandom(3));
                            }
                            graphics.drawImage(smokerImage, x, y, Graphics.VCENTER|Graphics.HCENTER);
                  break; }
               case 12:
                  img = obstacleImage;
                  break;
               case 13:
                  if(e.active) {
                     if(e.timer % 800 > 320 && e.timer % 800 < 480)  graphics.drawImage(lampImage1, x, y, Graphics.VCENTER|Graphics.HCENTER);
                     else if(e.timer % 800 <= 640 && e.timer % 800 >= 160)  graphics.drawImage(lampImage2, x, y, Graphics.VCENTER|Graphics.HCENTER);
                     else  graphics.drawImage(lampImage3, x, y, Graphics.VCENTER|Graphics.HCENTER);
                  }
                  break;
               case 14:
                  graphics.setColor(0x00404040);
                  if(!e.active) {
                     graphics.drawLine(x - (w >> 2), y + (h >> 1), x - (w >> 2) - 1 + nextRandom(3), y + (h * 7) / 10);
                     graphics.drawLine(x + (w >> 2), y + (h >> 1), x + (w >> 2) - 1 + nextRandom(3), y + (h * 7) / 10);
                     graphics.setColor(0);
                     graphics.fillRect(x - 1 + player.timer / 30, y + (h >> 1) + player.timer / 15, 3, h / 10);
                     graphics.fillRect(x - (w >> 3) + player.timer / 15, y + (h * 7) / 10 + player.timer / 10, w >> 2, 2);
                     graphics.drawImage(basketImage, x, y + ((h << 3) / 10) + player.timer / 15, Graphics.TOP|Graphics.HCENTER);
                     graphics.drawImage(balloonImage, x, y, Graphics.VCENTER|Graphics.HCENTER);
                  } else {
                     graphics.drawLine(x - (w >> 2), y + (h >> 1), x - (w >> 3), y + (h * 7) / 10);
                     graphics.drawLine(x + (w >> 2), y + (h >> 1), x + (w >> 3), y + (h * 7) / 10);
                     graphics.drawLine(x - (w >> 3) + 2, y + (h * 7) / 10 + 2, x - (w >> 3) + 2, y + ((h << 3) / 10) + 3);
                     graphics.drawLine(x + (w >> 3) - 2, y + (h * 7) / 10 + 2, x + (w >> 3) - 2, y + ((h << 3) / 10) + 3);
                     graphics.setColor(0);
                     graphics.fillRect(x - 1, y + (3 * h) / 5, 3, h / 10);
                     graphics.fillRect(x - (w >> 3), y + (7 * h) / 10, w >> 2, 2);
                     graphics.drawImage(basketImage, x, y + ((h << 3) / 10), Graphics.TOP|Graphics.HCENTER);
                     graphics.drawImage(balloonImage, x, y, Graphics.VCENTER|Graphics.HCENTER);
                  }
                  break;
               case 15:
                  if(e.timer % 200 > 100) {
                     graphics.drawImage(shakeImage2, x - 1 + nextRandom(3), y, Graphics.VCENTER|Graphics.HCENTER);
                  } else {
                     graphics.drawImage(shakeImage1, x - 1 + nextRandom(3), y, Graphics.VCENTER|Graphics.HCENTER);
                  }
                  graphics.setColor(0x006d6666);
                  randomSeed = e.timer / 200; // same random lines until the timer moves on
                  for(int n = 0; n < 10; n++) {
                     int x_ = x - 3 * w / 4 + nextRandom(3 * w / 2);
                     int y_ = y - 3 * h / 4 + nextRandom(h);
                     graphics.drawLine(x_, y_, x_ - 3 + nextRandom(7), y_ - 1 + nextRandom(3));
                  }
                  break;
               case 16:
                  graphics.setColor(0x00643200);
                  graphics.fillArc(x - 24, y - 2, w, 4, 0, 360);
                  if(e.active || player.timer < 5000) {
                     graphics.setColor(0x00404040);
                     graphics.fillRect(x - 2, y - h - 3, 5, h + 3);
                     drawClockFace(graphics, x, y - h - 3, 2, e.timer);
                  }
                  graphics.setColor(0);
                  graphics.drawLine(x - 2, y - 125, x - 24, y - 2);
                  graphics.drawLine(x - 2 - 1, y - 125, x - 24 - 1, y - 2);
                  graphics.drawLine(x + 2, y - 125, x + 24, y - 2);
                  graphics.drawLine(x + 2 + 1, y - 125, x + 24 + 1, y - 2);
                  graphics.drawLine(x - 9, y - 83, x + 9, y - 83);
                  graphics.drawLine(x - 9, y - 83 + 1, x + 9, y - 83 + 1);
                  graphics.drawLine(x - 16, y - 42, x + 16, y - 42);
                  graphics.drawLine(x - 16, y - 42 + 1, x + 16, y - 42 + 1);
                  graphics.drawLine(x - 6, y - 110, x + 9, y - 83 + 1);
                  graphics.drawLine(x + 6, y - 110, x - 9, y - 83 + 1);
                  graphics.drawLine(x - 9, y - 83, x + 16, y - 42 + 1);
                  graphics.drawLine(x + 9, y - 83, x - 16, y - 42 + 1);
                  graphics.drawLine(x - 16, y - 42, x + 19, y - 25 + 1);
                  graphics.drawLine(x + 16, y - 42, x - 19, y - 25 + 1);
                  if(!e.active && player.timer > 5000 && ((player.timer - 5000) / 15) < 90) {
                     // tipping over, angle in degrees
                     int a = (player.timer - 5000) / 15;
                     int hand = sin((a * 4096) / 360) * h / 65536;
                     graphics.setColor(0x00404040);
                     graphics.drawLine(x + 1, y - 4, x + hand + 1, y - h + hand - 4);
                     graphics.drawLine(x + 1, y - 3, x + hand + 1, y - h + hand - 3);
                     graphics.drawLine(x + 2, y - 3, x + hand + 2, y - h + hand - 3);
                     graphics.drawLine(x + 2, y - 2, x + hand + 2, y - h + hand - 2);
                     graphics.drawLine(x + 3, y - 2, x + hand + 3, y - h + hand - 2);
                     graphics.drawLine(x + 3, y - 1, x + hand + 3, y - h + hand - 1);
                     graphics.drawLine(x + 4, y - 1, x + hand + 4, y - h + hand - 1);
                  } else if(!e.active && player.timer > 5000) {
                          graphics.setColor(0x00404040);
                          graphics.fillRect(x + 4, y - 1 - 4, h, 5);
                          graphics.fillRect(x - 2, y - 1 - 4, 5, 5);
                          drawClockFace(graphics, x - 1, y - 16, 2, e.timer);
                          if(player.timer > 7000)
                             for (int n = 0; n < 6; n++)
                                  graphics.drawImage(puffImageLarge, x + (n * h) / 6 + nextRandom(3) + 3, y - 40 - (player.timer - 7100) / 30, 0);
                          else if(player.timer > 6200)
                                  for (int n = 0; n < 6; n++)
                                       graphics.drawImage(puffImage, x + (n * h) / 6 + nextRandom(3) + 3, y - (player.timer - 6200) / 20, 0);
                  }
                  break;
               case 17:
                  graphics.setColor(0x00404040);
                  graphics.fillRect(x - w / 2 - 3, y - h - 5, 3, h + 5);
                  graphics.fillRect(x + w / 2, y - h - 5, 3, h + 5);
                  if(!e.active) {
                     graphics.setColor(0);
                     int yl_ = h / 4 - (e.timer / 10) % (h / 2);
                     if(yl_ == 0) yl_ = 1;
                     graphics.drawArc(x - w / 2 - 5, y - h - 2, w + 8, Math.abs(yl_), 180, 180);
                  } else {
                     graphics.setColor(0);
                     graphics.drawArc(x - w / 2 - 3, y - h - 2, w + 5, h / 5, 180, 180);
                     graphics.drawImage(markImage, x - w / 8, y - h + 3, 0);
                  }
                  break;
               default:
                  break;
               }
              if(img != null) graphics.drawImage(img, x, y, Graphics.VCENTER|Graphics.HCENTER);
           }
       }
       if(signalSprite != null && signalSprite.active) {
          int x = signalSprite.getCenterX() - cameraX;
          int y = screenHeight - signalSprite.getCenterY() + cameraY;
          if(signalSprite.timer % 200 > 100)
             graphics.drawImage(lampImage1, x, y - lampImage1.getHeight() / 2, Graphics.VCENTER|Graphics.HCENTER);
          else
             graphics.drawImage(lampImage2, x, y - lampImage2.getHeight() / 2, Graphics.VCENTER|Graphics.HCENTER);
       }
    }
}
