/*
 * onCreate either logs in at once with the four extras or shows a form prefilled with them. login
 * opens the tree layout and starts the sdk with this activity as its handler. The nodes list is
 * the tree flattened into rows: nodelistCallback inserts children under their expanded parent, and
 * a collapse removes them. play swaps in the player layout and stopPlay swaps the tree back, with
 * a non-null player field marking that a camera is playing. Every callback that touches views
 * moves its work onto the UI thread.
 */
package com.cylelor.hao.xjsya.sdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cylelor.hao.xjsya.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import szy.dataserver.DataDispose;
import szy.dataserver.SdkHandle;
import szy.utility.NodeInfo;
import szy.utility.SdkHandle2;
import szy.utility.SzyUtility;

/**
 * 监控列表：登录szy控制服务器，显示节点树，播放在线摄像头并控制云台
 * 
 * Extras username, passwd, ip, port; what is missing is asked for in a form.
 */
public class ListActivity extends Activity implements SdkHandle2, SdkHandle, AdapterView.OnItemClickListener {

	/** 登录失败的结果码及其提示，其他结果码提示连接服务器失败 */
	private static final int[][] LOGIN_TEXTS = {
			{SzyUtility.LOGIN_PASSWORD_ERROR, R.string.login_mimabudui},
			{SzyUtility.LOGIN_USERNAME_ERROR, R.string.login_yonghumingbd},
			{SzyUtility.LOGIN_CHILD_USER_OVERDATE, R.string.login_zhizhanghaogq},
			{SzyUtility.LOGIN_ONLINE_MAX_NUM, R.string.login_denglushangxianrs},
			{SzyUtility.LOGIN_OEM_OVERDATE, R.string.login_zhanghaoguoqi},
			{SzyUtility.LOGIN_LIST_TIMEOUT, R.string.login_liebiaohqsb}};

	/** 云台按钮，依次发送 (功能, 方向)：上下左右为功能0方向0-3，放大缩小为功能1方向0-1 */
	private static final int[] PTZ_BUTTONS = {R.id.ptz_up, R.id.ptz_down, R.id.ptz_left, R.id.ptz_right,
			R.id.ptz_zoomin, R.id.ptz_zoomout};

	private final SzyUtility sdk = new SzyUtility();
	/**
	 * Rows in display order; a node's descendants follow it and have a greater nLevel, which the
	 * collapse loop relies on.
	 */
	private final List<NodeInfo> nodes = new ArrayList<NodeInfo>();
	private ArrayAdapter<NodeInfo> adapter;
	private TextView tips;
	private DataDispose player;
	private ImageView video;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.text_jkliebiao);
		adapter = new ArrayAdapter<NodeInfo>(this, R.layout.tree_node, R.id.list_node, nodes) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView view = (TextView) super.getView(position, convertView, parent);
				NodeInfo node = getItem(position);
				view.setText((node.isbHasChild() ? (node.isbExpanded() ? "- " : "+ ") : "") + node.getsNodeName());
				// Indents by level: a level 2 node gets 40 * 2 + 20 = 100 px on the left.
				view.setPadding(40 * node.getnLevel() + 20, 20, 20, 20);
				// Groups are black, live cameras green, offline ones gray.
				view.setTextColor(node.isbHasChild() ? Color.BLACK : node.isbAlive() ? Color.rgb(0, 128, 0) : Color.GRAY);
				return view;
			}
		};
		String ip = getIntent().getStringExtra("ip"), port = getIntent().getStringExtra("port");
		String user = getIntent().getStringExtra("username"), password = getIntent().getStringExtra("passwd");
		// If any one value is missing, all four go to the form, so the user only fills the gaps.
		if (TextUtils.isEmpty(ip) || TextUtils.isEmpty(port) || TextUtils.isEmpty(user) || TextUtils.isEmpty(password)) {
			setContentView(R.layout.main1);
			final EditText[] fields = {(EditText) findViewById(R.id.IPaddr), (EditText) findViewById(R.id.port),
					(EditText) findViewById(R.id.username), (EditText) findViewById(R.id.password)};
			String[] given = {ip, port, user, password};
			for (int i = 0; i < fields.length; i++) {
				fields[i].setText(given[i]);
			}
			findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					login(fields[0].getText().toString(), fields[1].getText().toString(),
							fields[2].getText().toString(), fields[3].getText().toString());
				}
			});
		} else {
			login(ip, port, user, password);
		}
	}

	private void login(String ip, String port, String user, String password) {
		// showTree must come first, because it sets the layout that tips and the progress bar are
		// found in.
		showTree();
		tips.setText(R.string.shujujiazaizhong);
		findViewById(R.id.pbar_tree).setVisibility(View.VISIBLE);
		// A port that is not a number throws NumberFormatException here.
		sdk.init(new String[] {ip}, Integer.parseInt(port), this);
		sdk.login(user, password, "");
	}

	private void showTree() {
		setContentView(R.layout.tree_view);
		tips = (TextView) findViewById(R.id.text_tips);
		ListView list = (ListView) findViewById(R.id.tree_view);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
	}

	public void serverInfoCallback(String sUserId, String sClubName, String sMediaIp, int sMediaPort) {
	}

	public void loginCallback(final int nResult, final String sMsg, final LinkedList nodeList) {
		runOnUiThread(new Runnable() {
			public void run() {
				findViewById(R.id.pbar_tree).setVisibility(View.GONE);
				if (nResult == SzyUtility.LOGIN_SUCCESS) {
					tips.setVisibility(View.GONE);
					nodes.clear();
					nodes.addAll(nodeList);
					adapter.notifyDataSetChanged();
					return;
				}
				int text = R.string.login_lianjiefuwuqisb;
				// Codes not in LOGIN_TEXTS keep the connection-failure text.
				for (int[] row : LOGIN_TEXTS) {
					if (row[0] == nResult) {
						text = row[1];
					}
				}
				// Server text, if any, follows the local text after a full-width colon.
				tips.setText(TextUtils.isEmpty(sMsg) ? getString(text) : getString(text) + "：" + sMsg);
			}
		});
	}

	/** sMsg is the id of the node whose list this is (it is sent as the request's id) */
	public void nodelistCallback(final String sMsg, final int nResult, final LinkedList nodeList) {
		runOnUiThread(new Runnable() {
			public void run() {
				for (int i = 0; i < nodes.size(); i++) {
					NodeInfo parent = nodes.get(i);
					// Only the first expanded group with that id receives the list. If none
					// matches, for example because it was collapsed meanwhile, the reply is
					// dropped.
					if (parent.isbHasChild() && parent.isbExpanded() && parent.getsNodeId().equals(sMsg)) {
						for (Object child : nodeList) {
							((NodeInfo) child).setnLevel(parent.getnLevel() + 1);
							((NodeInfo) child).setbHasChild(nResult == 0);
						}
						// Inserted directly after the parent, so a second reply for the same
						// parent lands above the first.
						nodes.addAll(i + 1, nodeList);
						adapter.notifyDataSetChanged();
						return;
					}
				}
			}
		});
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final NodeInfo node = nodes.get(position);
		if (!node.isbHasChild()) {
			if (node.isbAlive()) {
				play(node);
			} else {
				Toast.makeText(this, R.string.sxtlixian, Toast.LENGTH_SHORT).show();
			}
		} else if (node.isbExpanded()) {
			node.setbExpanded(false);
			// Removes every following row deeper than the node: with the node at level 0 and the
			// next rows at levels 1, 2, 0, the first two go.
			while (position + 1 < nodes.size() && nodes.get(position + 1).getnLevel() > node.getnLevel()) {
				nodes.remove(position + 1);
			}
			adapter.notifyDataSetChanged();
		} else {
			node.setbExpanded(true);
			adapter.notifyDataSetChanged();
			new Thread() {
				@Override
				public void run() {
					// Sub-groups and cameras are requested in separate calls, each with only its
					// own count non-zero, off the UI thread.
					if (node.getnJieDianCount() > 0) {
						sdk.getNodeList(node.getsNodeId(), node.getsNodeId(), 0, node.getnJieDianCount());
					}
					if (node.getnSxtCount() > 0) {
						sdk.getNodeList(node.getsNodeId(), node.getsNodeId(), node.getnSxtCount(), 0);
					}
				}
			}.start();
		}
	}

	private void play(NodeInfo camera) {
		setContentView(R.layout.play);
		video = new ImageView(this);
		((LinearLayout) findViewById(R.id.llayout_playview)).addView(video, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		for (int i = 0; i < PTZ_BUTTONS.length; i++) {
			final int func = i < 4 ? 0 : 1, dir = i < 4 ? i : i - 4;
			findViewById(PTZ_BUTTONS[i]).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The player at click time is captured, since the command is sent later from a
					// worker thread.
					final DataDispose target = player;
					new Thread() {
						@Override
						public void run() {
							target.SendPTZCommand(func, dir, 1);
						}
					}.start();
				}
			});
		}
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// Created after the layout, so frames arriving through videoDataCallback find the video
		// view set.
		player = new DataDispose();
		player.SetSdkHandle(this);
		player.Start(camera.getsMediaIP(), camera.getnMediaPort(), camera.getsNodeId());
	}

	private void stopPlay() {
		if (player != null) {
			player.Stop();
			player = null;
			// Restores the tree layout; the adapter and nodes are kept, so expansion state
			// survives playback.
			showTree();
			tips.setVisibility(View.GONE);
		}
	}

	@Override
	public void onBackPressed() {
		// While playing, back returns to the tree instead of leaving.
		if (player != null) {
			stopPlay();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		if (player != null) {
			player.Stop();
		}
		sdk.release();
		super.onDestroy();
	}

	public void errorCallback(int ErrorCode, int SonCode, final String Info) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(ListActivity.this, Info, Toast.LENGTH_LONG).show();
				// An error during playback returns to the tree. When nothing is playing, stopPlay
				// does nothing and only the toast shows.
				stopPlay();
			}
		});
	}

	public void audioDataCallback(byte[] pcmData, int length, int sampleRate, int channelCount, int bitDepth) {
	}

	public void videoDataCallback(byte[] videoData, int length, int width, int height) {
		int[] pixels = new int[width * height];
		for (int i = 0; i < pixels.length; i++) { // RGB565, little-endian
			int p = (videoData[2 * i] & 0xff) | (videoData[2 * i + 1] & 0xff) << 8;
			// Each field is shifted to the top of its 8-bit channel: pure red 0xF800 becomes
			// 0xFFF80000, pure green 0x07E0 becomes 0xFF00FC00, and pure blue 0x001F becomes
			// 0xFF0000F8.
			pixels[i] = 0xff000000 | (p & 0xf800) << 8 | (p & 0x7e0) << 5 | (p & 0x1f) << 3;
		}
		final Bitmap frame = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
		// The player is captured on the calling thread so the UI step can tell whether it is still
		// the current one.
		final DataDispose source = player;
		runOnUiThread(new Runnable() {
			public void run() {
				// A frame from a player that has since been stopped or replaced is neither shown
				// nor followed by NextVideoDecode.
				if (source != null && source == player) {
					video.setImageBitmap(frame);
					source.NextVideoDecode();
				}
			}
		});
	}
}
