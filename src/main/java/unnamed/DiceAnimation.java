/*
 * Plays a dice-roll animation as a state machine driven by repeated calls to drawAnimation, with
 * each call drawing one frame and advancing step and state. States 0 through 5 run in order, with
 * states 2 and 3 taking turns twice, and the machine then settles in state -1. The constructor
 * loads the images, cuts two rotated face images, wraps the hint text and calls
 * notifyHostState(false) on the parent; the final frame calls notifyHostState(true). The dice
 * values come from the caller, and drawAnimation needs at least five of them.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * 掷骰子动画类,逐帧绘制用户掷骰子的效果。
 */

public final class DiceAnimation {
    /*该动画的状态:
     *-1-----动画演示过程结束
     */
    public byte state = 0;
    /*状态内部变量,动画阶段*/
    public int step = 0;
    /**
     * Supplies images, screen size, text wrapping and drawing, and the state notifications.
     */
    public DiceGameCanvas parent;
    //提示文字的各行
    public Vector messages = new Vector();
    //骰子演示动画所用到的图片
    public Image diceImage,shineImage,zhongImage;
    //由zhong图片切出并翻转的图片
    public Image faceImageA,faceImageB;
    //状态内部变量:循环动画播放的次数
    public int repeat = 0;

    /**
     * Both face images are the 36 by 53 region at x 72 of the zhong image, mirrored and turned by
     * 90 or 270 degrees into 53 by 36. A failure to create them is swallowed and leaves them null.
     */
    public DiceAnimation (DiceGameCanvas canvas){
     parent = canvas;
     state = 0;
     repeat = 0;
     step = 0;
     diceImage = parent.loadImage("gamecn/dice");
     shineImage = parent.loadImage("gamecn/shine");
     zhongImage = parent.loadImage("gamecn/zhong");
     try{
      faceImageA = Image.createImage(zhongImage,72,0,36,53,Sprite.TRANS_MIRROR_ROT90);
      faceImageB = Image.createImage(zhongImage,72,0,36,53,Sprite.TRANS_MIRROR_ROT270);
     }catch(Exception e){}

     messages = parent.wrapText("您摇的骰子数，将显示在底部。",100);

     parent.notifyHostState(false);
    }

    /**
     * The dice image is a strip of 18 by 19 cells, and the clip shows a single cell. The strip is
     * shifted left by (num - 1) * 18; for example, num 3 draws it at x - 36 so the third cell
     * lands at x. Anchor 20 is TOP|LEFT.
     */
    private void drawDie(Graphics g,int x,int y,int num){
     g.setClip(x,y,18,19);
     g.drawImage(diceImage,x - (num - 1) * 18,y,20);
    }

    private void drawShine(Graphics g,int x,int y){
     g.setClip(x,y,34,16);
     g.drawImage(shineImage,x,y,20);
    }

    //返回值:true---动画播放结束,false:动画播放过程中
    //diceCode:每个骰子的点数
    public final boolean drawAnimation(Graphics g,byte[] diceCode){

    int baseX,baseY;
    int i,num;
    boolean finished = false;

    // The dice row sits 60 pixels above the bottom; each state offsets from it.
    baseY = parent.getScreenHeight() - 60;

      /*依照当前动画播放阶段，绘制每一帧*/
     switch(state){
      case -1:
      finished = true;
      break;
      case 0:
      // Frame k draws k + 1 dice showing face 1 in a row centred over 90 pixels, which is five
      // 18-pixel dice. The sixth call draws nothing and moves to state 1.
      if(step < 5){
       baseX = (parent.getScreenWidth() - 90) >> 1;
       baseY -= 19;
       for(i = 0; i <= step; i ++){
        drawDie(g,baseX,baseY,1);
        baseX += 18;
       }
        step ++;
      }else{
        state = 1;
        step = 0;
      }
      break;
      case 1:
      // Six frames, of which step 3 draws nothing as a pause; step 5 switches to state 2.
      switch(step){
       case 0:
       baseX = (parent.getScreenWidth() - 90) >> 1;
       for(i = 0; i < 4; i ++){
        drawDie(g,baseX,baseY - 19,1);
        baseX += 18;
       }
       drawShine(g,baseX,baseY - 16);
       baseY -= 36;
       g.setClip(baseX,baseY,53,36);
       g.drawImage(faceImageA,baseX,baseY,20);
       step ++;
       break;
       case 1:
       baseX = (parent.getScreenWidth() - 90) >> 1;
       drawDie(g,baseX,baseY - 19,1);
       drawShine(g,baseX,baseY - 16);
       baseY -= 36;
       g.setClip(baseX,baseY,53,36);
       g.drawImage(faceImageA,baseX,baseY,20);
       step ++;
       break;
       case 2:
       baseX = (parent.getScreenWidth() - 90) >> 1;
       baseX =  baseX - 40 - 10;
       drawShine(g,baseX,baseY - 16);
       baseY -= 36;
       g.setClip(baseX,baseY,53,36);
       g.drawImage(faceImageA,baseX,baseY,20);
       step ++;
       break;
       case 3: //停顿1帧
       step ++;
       break;
       case 4:
       baseX = (parent.getScreenWidth() - 90) >> 1;
       baseX =  baseX - 40 - 10;
       drawShine(g,baseX,baseY - 16);
       baseY -= 54;
       g.setClip(baseX,baseY,53,36);
       g.drawImage(faceImageB,baseX,baseY,20);
       step ++;
       break;
       case 5:
       baseX = parent.getScreenWidth() - 70;
       drawShine(g,baseX,baseY - 16);
       baseY -= 110;
       g.setClip(baseX,baseY,53,36);
       g.drawImage(faceImageB,baseX,baseY,20);
       state = 2;
       step = 0;
       break;
      }
      break;
      case 2:
      // Even steps show the first 36-pixel cell of zhong and odd steps the second, with the shine
      // moved 2 pixels either way. Steps 0 to 5 give six frames.
      if(step % 2 == 0 ){
       baseX = parent.getScreenWidth() - 70;
       drawShine(g,baseX - 2,baseY - 16);
       baseY -= 110;
       g.setClip(baseX,baseY,36,53);
       g.drawImage(zhongImage,baseX,baseY,20);
      }else{
       baseX = parent.getScreenWidth() - 70;
       drawShine(g,baseX + 2,baseY - 16);
       baseY -= 110;
       g.setClip(baseX,baseY,36,53);
       g.drawImage(zhongImage,baseX - 36,baseY,20);
      }

      if(step >= 5){
       state = 3;
       step  = 0;
      }else{
       step ++;
      }
      break;
      case 3: //与状态2交替播放2次
      if(step % 2 == 0 ){
       baseX = parent.getScreenWidth() - 140;
       drawShine(g,baseX - 2,baseY - 16);
       baseY -= 110;
       g.setClip(baseX,baseY,36,53);
       g.drawImage(zhongImage,baseX,baseY,20);
      }else{
       baseX = parent.getScreenWidth() - 140;
       drawShine(g,baseX + 2,baseY - 16);
       baseY -= 110;
       g.setClip(baseX,baseY,36,53);
       g.drawImage(zhongImage,baseX - 36,baseY,20);
      }
      // After two rounds through states 2 and 3, 24 frames in all, the machine moves on to state
      // 4.
      if(step >= 5){
      repeat ++;
      if(repeat >= 2){
       state = 4;
       step = 0;
       repeat = 0;
      }else{
      state = 2;
      step = 0;
      }
      }else{
       step ++;
      }
      break;
      case 4:
      // Shows the third cell of zhong; the shine appears only on step 1.
      if(step == 1){
       baseX = parent.getScreenWidth() - 140;
       drawShine(g,baseX,baseY - 16);
       baseY -= 53 + 3;
       g.setClip(baseX,baseY,36,53);
       g.drawImage(zhongImage,baseX - 72,baseY,20);
      }else{
       baseX = parent.getScreenWidth() - 140;
       baseY -= 53;
       g.setClip(baseX,baseY,36,53);
       g.drawImage(zhongImage,baseX - 72,baseY,20);
      }
      if(step >= 5){
       state = 5;
       step = 0;
      }else{
      step ++;
      }
      break;
      case 5: //显示提示文字和骰子点数，共50帧
      if(step < 50){
      for(i = 0; i < messages.size(); i ++){
       parent.drawOutlinedText((String)messages.elementAt(i),(parent.getScreenWidth() - 100) >> 1,45 + 20 * i,g,20,0,0xffffff);
      }
      baseX = (parent.getScreenWidth() - 90) >> 1;
      // One more die is revealed each frame, up to five: for example, step 2 shows diceCode[0] to
      // diceCode[2]. The shine and zhong image appear only in the first five frames.
      num = step < 5 ? step : 4;
      if(step < 5){
       drawShine(g,baseX + num * 18 + 10,baseY - 16);
      }
      for(i = 0; i <= num; i ++){
       drawDie(g,baseX,baseY - 19,diceCode[i]);
       baseX += 18;
      }
      if(step < 5){
      baseX -= 8;
      baseY -= 53 + 11;
      g.setClip(baseX,baseY,36,53);
      g.drawImage(zhongImage,baseX,baseY,20);
      }
      repeat ++;
      // repeat is always 0 before the increment, so step advances on every frame.
      if(repeat >= 1){
       step ++;
       repeat = 0;
      }
      }else{
        // The 51st call draws nothing, ends the animation and informs the parent.
        state = -1;
        step  = 0;
        finished = true;
        parent.notifyHostState(true);
      }
      break;
      default:
      break;
     }
     g.setClip(0,0,parent.getScreenWidth(),parent.getScreenHeight());
    return finished;
    }
}
